/*
 * Serializable credentials from an email and verification code, overriding both inherited
 * PlatformCredentials properties.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
class EmailCodeCredentials (override var email: String,
                            override var verificationCode: String): PlatformCredentials() {
}
