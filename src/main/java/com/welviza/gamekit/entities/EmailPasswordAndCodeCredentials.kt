/*
 * Serializable credentials that carry an email, a password and a verification code, each
 * overriding a PlatformCredentials property.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
class EmailPasswordAndCodeCredentials(override var email: String,
                                      override var password: String,
                                      override var verificationCode: String): PlatformCredentials() {

}
