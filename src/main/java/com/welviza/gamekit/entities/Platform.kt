/*
 * Pairs each sign-in platform with its string value and turns strings or RevealedPlatform values
 * back into constants, using DEVICE as the fallback.
 */
package com.welviza.gamekit.entities

enum class Platform(val platform: String) {
    DEVICE("device"),
    PASSWORD("password"),
    FACEBOOK("facebook"),
    APPLE("apple"),
    GOOGLE("google"),
    LINE("line"),
    GAME_CENTER("gamecenter"),
    WECHAT("wechat"),
    TENCENT("tencent"),
    VK("vk"),
    TWITTER("twitter"),
    TOKEN("token"),
    REFRESH_TOKEN("refresh-token"),
    REGISTRATION("registration"),
    VERIFICATION_CODE("verification_code"),
    TIKTOK("tiktok"),
    QOOAPP("qooapp");

    companion object {
        fun getEnumByValue(platform: String): Platform {
            if(platform.isEmpty()) return DEVICE
            for(entry in values()) {
                // The constant name must match exactly (e.g. "GAME_CENTER"), but the string value
                // is matched against the lowercased input (e.g. "GameCenter" becomes
                // "gamecenter"); no match falls through to DEVICE.
                if(entry.name == platform || entry.platform == platform.lowercase()) {
                    return entry
                }
            }
            return DEVICE
        }

        /**
         * Email and phone sign-ins both use PASSWORD, and every other value is resolved through
         * its platform string.
         */
        fun getEnumFromRevealedPlatform(item: RevealedPlatform): Platform {
            return when (item) {
                RevealedPlatform.EMAIL -> PASSWORD
                RevealedPlatform.PHONE -> PASSWORD
                else -> getEnumByValue(item.platform)
            }
        }
    }
}
