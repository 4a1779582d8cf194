package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

/** A social platform's access token (Facebook, Google, LINE, VK…) with the player's name there. */
@Serializable
class AccessTokenVerifiedCredentials(
    override var token: String,
    override var platformNickname: String = "",
) : PlatformCredentials()

/** QooApp's login: its secret, the player's name there and its token. */
@Serializable
class QooappVerifiedCredentials(
    override var secret: String,
    override var platformNickname: String,
    override var token: String,
) : PlatformCredentials()

/** A phone number with the verification code sent to it. */
@Serializable
class PhoneCodeCredentials(
    override var phone: String,
    override var verificationCode: String,
) : PlatformCredentials()

/** Sign in with Apple's identity token. */
@Serializable
class AppleVerifiedCredentials(
    override var idToken: String,
) : PlatformCredentials()

/** Game Center's identity: the key location, signature, salt and timestamp to check it with. */
@Serializable
class GameCenterVerifiedCredentials(
    override var publicKeyUrl: String,
    override var signature: String,
    override var salt: String,
    override var timestamp: String,
) : PlatformCredentials()

/** The refresh token of an earlier login, with the platform that login used. */
@Serializable
class RefreshTokenVerifiedCredentials(
    override var token: String,
    var platform: String,
) : PlatformCredentials()
