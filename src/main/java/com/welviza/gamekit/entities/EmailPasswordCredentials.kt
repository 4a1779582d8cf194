/*
 * Serializable credentials that hold only an email and a password, overriding PlatformCredentials
 * properties.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
class EmailPasswordCredentials(override var email: String,
                               override var password: String): PlatformCredentials() {

}
