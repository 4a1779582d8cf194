/*
 * Serializable credentials that fill PlatformCredentials' phone and password properties.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
internal class PhonePasswordCredentials(
        override var phone: String,
        override var password: String
) : PlatformCredentials()
