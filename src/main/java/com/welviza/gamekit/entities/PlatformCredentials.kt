/*
 * Defines the base credential type for the login methods and a serializer registry, so that a
 * PlatformCredentials value can be encoded and decoded as one of ten registered subclasses. The
 * base keeps every login field as a mutable string that defaults to empty. All of them except the
 * two reCaptcha fields are transient, so encoding the base on its own writes only those two.
 * serialModule has to be installed in the Json instance used for polymorphic work, and
 * translateJson can then rename camelCase field names in JSON text to snake_case.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.modules.SerializersModule

@Serializable
sealed class PlatformCredentials {
    @Transient
    open var token = ""
    @Transient
    open var phone = ""
    @Transient
    open var email = ""
    @Transient
    open var secret = ""
    @Transient
    open var password = ""
    @Transient
    open var verificationCode = ""
    @Transient
    open var publicKeyUrl = ""
    @Transient
    open var signature = ""
    @Transient
    open var timestamp = ""
    @Transient
    open var salt = ""
    @Transient
    open var idToken = ""

    @Transient
    open var platformNickname = ""
    /**
     * Unlike the fields above, this one is not open, so subclasses cannot override it.
     */
    @Transient
    var preservedLoginPlatform = ""

    /**
     * This field and recaptchaSiteKey are the only ones this class itself encodes.
     */
    var reCaptchaToken = ""
    var recaptchaSiteKey = ""

    companion object {
        /**
         * The module is built once, on first access, through lazy. A subclass that is not listed
         * here cannot be encoded or decoded through the PlatformCredentials type.
         */
        val serialModule: SerializersModule by lazy {
            SerializersModule {
                // 设备认证
                polymorphic(PlatformCredentials::class, DeviceVerifiedCredentials::class, DeviceVerifiedCredentials.serializer())
                // 自己的token
                polymorphic(
                    PlatformCredentials::class,
                    AccessTokenVerifiedCredentials::class,
                    AccessTokenVerifiedCredentials.serializer()
                )

                // 使用 phonePassword 创建的 Credentials
                polymorphic(
                    PlatformCredentials::class,
                    PhonePasswordCredentials::class,
                    PhonePasswordCredentials.serializer()
                )
                // 使用 emailPassword 创建的 Credentials
                polymorphic(
                    PlatformCredentials::class,
                    EmailPasswordCredentials::class,
                    EmailPasswordCredentials.serializer()
                )
                // 使用 Apple 认证创建的 Credentials
                polymorphic(
                    PlatformCredentials::class,
                    AppleVerifiedCredentials::class,
                    AppleVerifiedCredentials.serializer()
                )
                // 使用 phone 创建的 Credentials
                polymorphic(
                    PlatformCredentials::class,
                    PhoneCodeCredentials::class,
                    PhoneCodeCredentials.serializer()
                )
                // 使用 email 创建的 Credentials
                polymorphic(
                    PlatformCredentials::class,
                    EmailCodeCredentials::class,
                    EmailCodeCredentials.serializer()
                )
                // 使用 GameCenter auth 创建的 Credentials
                polymorphic(
                    PlatformCredentials::class,
                    GameCenterVerifiedCredentials::class,
                    GameCenterVerifiedCredentials.serializer()
                )

                // 添加 TwitterVerifiedCredentials 的序列化配置
                polymorphic(
                    PlatformCredentials::class,
                    TwitterVerifiedCredentials::class,
                    TwitterVerifiedCredentials.serializer()
                )

                // 添加 refresh_token 认证方式的序列化配置
                polymorphic(
                    PlatformCredentials::class,
                    RefreshTokenVerifiedCredentials::class,
                    RefreshTokenVerifiedCredentials.serializer()
                )
            }
        }

        /**
         * Substitutes plain text across the whole string, so keys and any matching text inside
         * values both change. For example, {"idToken":"a"} becomes {"id_token":"a"}.
         */
        fun translateJson(originString: String): String {
            return originString.replace("verificationCode", "verification_code")
                .replace("publicKeyUrl", "public_key_url")
                .replace("idToken", "id_token")
                .replace("platformNickname","platform_nickname")
                .replace("preservedLoginPlatform","preserved_login_platform")
                .replace("reCaptchaToken", "recaptcha_token")
                .replace("recaptchaSiteKey", "recaptcha_site_key")
        }
    }

}
