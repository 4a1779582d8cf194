package com.welviza.gamekit.entities

/**
 * Optional settings a game passes to GameKitBridge.init: TikTok's Business SDK and the consent
 * form (CMP).
 */
class GameKitConfig(
    val tiktokBusinessConfig: TiktokBusinessConfig? = null,
    val consentConfig: ConsentConfig? = null,
)

/** TikTok Business SDK ids: the app's id in the store and its TikTok app id. */
data class TiktokBusinessConfig(val appId: String, val tiktokAppId: String)
