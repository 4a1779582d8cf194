/*
 * Holds a token, secret and platform nickname as mutable PlatformCredentials overrides.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode these credentials.
 */
@Serializable
class TwitterVerifiedCredentials(
    override var token: String,
    override var secret: String,
    override var platformNickname: String
): PlatformCredentials()
