package com.welviza.gamekit.entities

enum class SocialPlatform(val platform: String) {
    FACEBOOK("facebook"),
    VK("vk"),
    TWITTER("twitter"),
    INSTAGRAM("instagram"),
}

/** Push services a device token can be subscribed with. */
enum class SubscribeType {
    FIREBASE,
}

/** What to share on which platform. */
class ShareContent(
    val platform: SocialPlatform,
    val imagePath: String = "",
    val url: String = "",
    val text: String = "",
)
