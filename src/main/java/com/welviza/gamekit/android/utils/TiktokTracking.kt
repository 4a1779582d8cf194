package com.welviza.gamekit.android.utils

import android.app.Application
import com.tiktok.TikTokBusinessSdk
import com.welviza.gamekit.entities.TiktokBusinessConfig

/**
 * TikTok's Business SDK (app events for TikTok ads), started from GameKitConfig.tiktokBusinessConfig.
 */
class TiktokTracking {
    companion object {
        fun initTracking(application: Application, config: TiktokBusinessConfig) {
            TikTokBusinessSdk.initializeSdk(
                TikTokBusinessSdk.TTConfig(application).setAppId(config.appId).setTTAppId(config.tiktokAppId)
            )
        }
    }
}
