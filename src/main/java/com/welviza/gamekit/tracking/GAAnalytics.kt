/*
 * Builds Firebase analytics events on top of a fixed set of base parameters captured when the
 * instance is created. Each helper turns its optional arguments into extra parameters and passes
 * them to logEvent. logEvent lays them over a copy of the base map and sends the result through
 * Globals.trackingKit. One shared instance is exposed as INSTANCE.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.SdkReleaseInfo
import com.welviza.gamekit.entities.SocialPlatform
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.mp.platform
import com.welviza.gamekit.payment.entities.PaymentPackage

class GAAnalytics {
    data class Position(val x: Float, val y: Float)

    /**
     * This map is built once, when the instance is constructed, so later changes to the player id,
     * language or settings do not show up in INSTANCE's events.
     */
    private val baseParams: Map<String, String> = mapOf(
        "game_code" to Globals.clientInfo.gameCode,
        "player_id" to Globals.currentPlayerId,
        "device_id" to Globals.clientInfo.deviceId,
        "version" to Globals.clientInfo.clientVersion,
        "os" to platform.value,
        "browser" to "",
        "screen" to Globals.packageSetting.get("screen"),
        "manufacturer" to Globals.packageSetting.get("manufacturer"),
        "lang" to Globals.currentLanguage.lang,
        "device_model" to Globals.clientInfo.deviceModel,
        "sdk_version" to SdkReleaseInfo.version
    )

    //行為資訊
    internal fun logInit() {
        logEvent("sdk_init_done")
    }

    fun logFAB(
        eventName: String,
        original: Position? = null,
        target: Position? = null
    ) {
        // Positions are sent only when both are given, written as x,y; for example, Position(1.0f,
        // 2.5f) gives 1.0,2.5.
        logEvent(eventName, if (original != null && target != null) mapOf(
            "original_position" to "${original.x},${original.y}",
            "target_position" to "${target.x},${target.y}"
        ) else null)
    }

    /**
     * @param trigger 觸發來源
     * @param platform 社群平台
     */
    fun logShare(
        eventName: String,
        trigger: String? = null,
        platform: SocialPlatform? = null
    ) {
        val params = mutableMapOf<String, String>()

        if (trigger != null) {
            params["trigger_platform"] = trigger
        }
        if (platform != null) {
            params["share_platform"] = platform.platform
        }
        logEvent(eventName, params)
    }

    internal fun logPay(
        eventName: String,
        paymentPackage: PaymentPackage? = null,
        result: String? = null
    ) {
        val params = mutableMapOf<String, String>()

        // Without a package no parameters are added, and result is ignored as well.
        if (paymentPackage != null) {
            params["Channel"] = paymentPackage.channel.code
            params["package"] = paymentPackage.productId
            if (result != null) {
                params["pay_result"] = result
            }
        }

        logEvent(eventName, params)
    }

    /**
     * @param platform 顯示的社群帳號
     */
    fun logDialog(eventName: String, platform: String? = null) {
        val params = mutableMapOf<String, String>()

        // The recommended login method is added only together with a platform, and it is empty
        // when no remote config is loaded.
        if (platform != null) {
            params["platform"] = platform
            params["recommend_login_method"] = Globals.remoteGameConfig?.recommendLoginPlatform?.platform.orEmpty()
        }
        logEvent(eventName, params)
    }

    fun logEvent(eventName: String, params: Map<String, String>? = null) {
        // Copying leaves baseParams unchanged, and any caller param with the same key replaces the
        // base value.
        val data = baseParams.toMutableMap()

        params?.forEach { key, value ->
            data[key] = value
        }

        // Every event here goes to Firebase only.
        Globals.trackingKit.logEvent(eventName, data, TrackingKit.TrackingConsumer.FIREBASE)
    }

    companion object {
        val INSTANCE = GAAnalytics()
    }
}
