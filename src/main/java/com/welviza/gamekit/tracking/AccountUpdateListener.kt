/*
 * Handles login and connect outcomes by sending tracking events and resetting cached data through
 * CacheDataManager. onLoginSuccess logs an sdk_login event with action login, resets the cache and
 * requests payment packages. onConnectSuccess also logs sdk_connected, then sends sdk_login with
 * action connect. A login through REGISTRATION also sends sdk_new_user, both to the tracking kit
 * and through GAAnalytics. reloadData is separate from both success paths and asks the account,
 * login and notice services to refetch their data.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.manager.CacheDataManager
import com.welviza.gamekit.manager.ServiceManager

object AccountUpdateListener {
    fun onLoginSuccess(player: Player, platform: Platform?) {
        logLoginEvent(player, platform, "login")
        resetDataOnLoginSuccess()

        ServiceManager.paymentService.getPackages()
    }

    fun onConnectSuccess(player: Player, platform: Platform) {
        logConnectEvent(player, platform)
        logLoginEvent(player, platform, "connect")
        resetDataOnConnectSuccess()
    }

    private fun resetDataOnLoginSuccess() {
        CacheDataManager.resetDataOnLoginSuccess()
    }

    private fun resetDataOnConnectSuccess() {
        CacheDataManager.resetDataOnConnectSuccess()
    }

    fun reloadData() {
        ServiceManager.accountService.fetchConnectedPlatforms()
        ServiceManager.loginService.fetchLoginHistory()
        ServiceManager.noticeService.fetchNews()
    }

    private fun logConnectEvent(player: Player, platform: Platform) {
        Globals.trackingKit.logEvent(
            "sdk_connected", mapOf(
                "platform" to player.platform.platform,
                "login_method" to platform.platform,
                "platform_uuid" to player.uuid,
                "platform_user_data" to ""
            ), TrackingKit.TrackingConsumer.MDATA
        )
    }

    /**
     * The map is mutable so that is_social_identified can be added as a string after it is built;
     * a null platform gives an empty login_method.
     */
    private fun logLoginEvent(player: Player, platform: Platform?, action: String) {
        val value = mutableMapOf(
            "player_id" to player.playerId,
            "udid" to Globals.clientInfo.deviceId,
            "login_platform" to player.platform.platform,
            "login_method" to platform?.platform.orEmpty(),
            "action" to action,
            "uuid" to player.uuid
        )
        value["is_social_identified"] = player.antiAddiction.isSocialIdentified.toString()
        // Only registrations log the extra new-user event, and it is sent before sdk_login.
        if (platform == Platform.REGISTRATION) {
            logRegistration(player)
        }
        // The consumer flags are combined with or, so this one call reaches Adjust, Firebase and
        // MDATA.
        Globals.trackingKit.logEvent( "sdk_login", value, TrackingKit.TrackingConsumer.ADJUST or TrackingKit.TrackingConsumer.FIREBASE or TrackingKit.TrackingConsumer.MDATA)
    }

    private fun logRegistration(player: Player) {
        Globals.trackingKit.logEvent(
            "sdk_new_user", mapOf(
                "login_platform" to player.platform.platform,
                "username" to player.email,
                "uuid" to player.uuid
            ), TrackingKit.TrackingConsumer.ADJUST or TrackingKit.TrackingConsumer.MDATA
        )

        GAAnalytics.INSTANCE.logEvent("sdk_new_user")
    }
}
