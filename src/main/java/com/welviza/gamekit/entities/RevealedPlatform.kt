package com.welviza.gamekit.entities

/**
 * The platform an account shows to the player (login history, connected platforms). Email and
 * phone accounts are told apart here, while [Platform] logs both in as PASSWORD.
 */
enum class RevealedPlatform(val platform: String) {
    DEVICE("device"),
    EMAIL("email"),
    PHONE("phone"),
    FACEBOOK("facebook"),
    GOOGLE("google"),
    LINE("line"),
    VK("vk"),
    TWITTER("twitter"),
    QOOAPP("qooapp"),
    WECHAT("wechat"),
    TENCENT("tencent");

    companion object {
        /** Unknown or empty values give DEVICE, as [Platform.getEnumByValue] does. */
        fun getEnumByValue(platform: String): RevealedPlatform =
            values().firstOrNull { it.platform == platform.lowercase() || it.name == platform } ?: DEVICE
    }
}
