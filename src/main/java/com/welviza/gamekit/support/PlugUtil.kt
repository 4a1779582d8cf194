/*
 * Exposes the Naver Cafe Glink SDK as static calls. init must run with the client id, client
 * secret and cafe id from PackageSettings. The remaining methods open or close the home screen and
 * floating widget, or pass Glink's start and stop events to callbacks.
 */
package com.welviza.gamekit.support

import android.app.Activity
import com.naver.glink.android.sdk.Glink
import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.storage.PackageSettingsKey

/**
 * The Plug (Naver Cafe) community, reached by name from GameKitBridge (init) and
 * android.utils.PlugUtil: its home screen and its floating widget.
 */
class PlugUtil {
    companion object {
        fun init(activity: Activity) {
            // A CAFE_ID setting that is not a whole number, such as "12a", becomes 0 instead of
            // throwing.
            Glink.init(
                activity,
                PackageSettings.get(PackageSettingsKey.Plug.CLIENT_ID),
                PackageSettings.get(PackageSettingsKey.Plug.CLIENT_SECRET),
                PackageSettings.get(PackageSettingsKey.Plug.CAFE_ID).toIntOrNull() ?: 0
            )
        }

        fun startHome(activity: Activity, isShowWidgetWhenUnloadSdk: Boolean) {
            // The widget setting is passed before startHome, so it is already in place when the
            // home screen opens.
            Glink.showWidgetWhenUnloadSdk(activity, isShowWidgetWhenUnloadSdk)
            Glink.startHome(activity)
        }

        fun stopHome(activity: Activity) {
            // Closing the home screen uses Glink.stop.
            Glink.stop(activity)
        }

        fun startWidget(activity: Activity) {
            Glink.startWidget(activity)
        }

        fun stopWidget(activity: Activity) {
            Glink.stopWidget(activity)
        }

        fun onShow(callback: () -> Unit) {
            Glink.setOnSdkStartedListener { callback() }
        }

        fun onDismiss(callback: () -> Unit) {
            Glink.setOnSdkStoppedListener { callback() }
        }

        /**
         * heightPercentage is passed on unchanged, with no range check here.
         */
        fun setWidgetStartPosition(activity: Activity, isLeft: Boolean, heightPercentage: Int) {
            Glink.setWidgetStartPosition(activity, isLeft, heightPercentage)
        }
    }
}
