/*
 * Exposes the KTPlay SDK as static calls. startWithAppKey starts KTPlay with the app id and secret
 * from PackageSettings and sends each dispatched reward to the core's verifyKtplayReward. The
 * other methods open the community or pass KTPlay's appear, disappear and availability events to
 * the given callbacks.
 */
package com.welviza.gamekit.support

import android.app.Activity
import com.ktplay.open.KTPlay
import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.storage.PackageSettingsKey

/**
 * The KTPlay community, reached by name from GameKitBridge (start) and FutureFusionGameKit.ktPlay.
 * A reward KTPlay hands out is exchanged on GameKit's server for the current player.
 */
class KTPlayUtil {
    companion object {
        fun startWithAppKey(activity: Activity) {
            KTPlay.startWithAppKey(
                activity,
                PackageSettings.get(PackageSettingsKey.Ktplay.APP_ID),
                PackageSettings.get(PackageSettingsKey.Ktplay.APP_SECRET)
            )
            KTPlay.setOnDispatchRewardsListener { reward ->
                mdebug("KTPlay reward ${reward.messageId}")
                // With no gameKitCore the reward is only logged. With no current player an empty
                // player id is sent.
                GameKitBridge.gameKitCore?.let { core ->
                    core.verifyKtplayReward(core.currentPlayer?.playerId ?: "", reward.messageId)
                }
            }
        }

        fun show() {
            KTPlay.show()
        }

        fun onShow(callback: () -> Unit) {
            KTPlay.setOnAppearListener { callback() }
        }

        fun onDismiss(callback: () -> Unit) {
            KTPlay.setOnDisappearListener { callback() }
        }

        fun onStatusChanged(callback: (Boolean) -> Unit) {
            // KTPlay's availability flag is passed to the callback unchanged.
            KTPlay.setOnAvailabilityChangedListener { callback(it) }
        }
    }
}
