/*
 * Implements PlugInterface by forwarding each call through reflection to static methods on the
 * companion of com.welviza.gamekit.support.PlugUtil, found by class name, method name and an array
 * of parameter classes. The current activity is passed wherever the target takes one, and
 * callbacks are passed as Function0. Only show checks state first: it needs a current game role
 * and logs a tracking event before opening the home view.
 */
package com.welviza.gamekit.android.utils

import android.app.Activity
import com.welviza.gamekit.R
import com.welviza.gamekit.utils.PlugInterface
import kotlin.jvm.functions.Function0

class PlugUtil : PlugInterface {
    override fun show(isShowWidgetWhenUnloadSdk: Boolean) {
        // Without a logged-in game role, show only displays a localized not-logged-in toast and
        // returns, so no tracking event is sent and nothing opens.
        if (null == GameKitBridge.currentGameRole) {
            val context = ActivityUtil.currentActivity?.baseContext
            context?.let {
                // The toast text is resolved through LanguageUtil's wrapped context so it follows
                // the SDK's language setting.
                val locContext = LanguageUtil.attachBaseContext(it)
                ToastUtil.showL(locContext.getString(R.string.gamekit_bbs_not_login_game))
            }
            return
        }
        // Tracking is skipped silently when trackingKit is null, but startHome is still invoked.
        GameKitBridge.trackingKit?.logSandboxEvent(
            "show_plug",
            mapOf("isShowWidgetWhenUnloadSdk" to isShowWidgetWhenUnloadSdk)
        )
        // Boolean::class.java is the primitive boolean class, so the lookup targets a parameter of
        // type boolean rather than java.lang.Boolean.
        ClazzUtil.invokeStaticMethod(
            "com.welviza.gamekit.support.PlugUtil\$Companion",
            "startHome",
            arrayOf(ActivityUtil.currentActivity, isShowWidgetWhenUnloadSdk),
            arrayOf(Activity::class.java, Boolean::class.java)
        )
    }

    override fun dismiss() {
        ClazzUtil.invokeStaticMethod(
            "com.welviza.gamekit.support.PlugUtil\$Companion",
            "stopHome",
            arrayOf(ActivityUtil.currentActivity),
            arrayOf(Activity::class.java)
        )
    }

    override fun showWidget() {
        ClazzUtil.invokeStaticMethod(
            "com.welviza.gamekit.support.PlugUtil\$Companion",
            "startWidget",
            arrayOf(ActivityUtil.currentActivity),
            arrayOf(Activity::class.java)
        )
    }

    override fun dismissWidget() {
        ClazzUtil.invokeStaticMethod(
            "com.welviza.gamekit.support.PlugUtil\$Companion",
            "stopWidget",
            arrayOf(ActivityUtil.currentActivity),
            arrayOf(Activity::class.java)
        )
    }

    /**
     * A Kotlin () -> Unit lambda is a kotlin.jvm.functions.Function0, which is why that class
     * describes the callback parameter.
     */
    override fun onShow(callback: () -> Unit) {
        ClazzUtil.invokeStaticMethod(
            "com.welviza.gamekit.support.PlugUtil\$Companion",
            "onShow",
            arrayOf(callback),
            arrayOf(Function0::class.java)
        )
    }

    override fun onDismiss(callback: () -> Unit) {
        ClazzUtil.invokeStaticMethod(
            "com.welviza.gamekit.support.PlugUtil\$Companion",
            "onDismiss",
            arrayOf(callback),
            arrayOf(Function0::class.java)
        )
    }

    /**
     * heightPercentage is passed on unchecked, and Int::class.java names the primitive int
     * parameter.
     */
    override fun setWidgetStartPosition(isLeft: Boolean, heightPercentage: Int) {
        ClazzUtil.invokeStaticMethod(
            "com.welviza.gamekit.support.PlugUtil\$Companion",
            "setWidgetStartPosition",
            arrayOf(ActivityUtil.currentActivity, isLeft, heightPercentage),
            arrayOf(Activity::class.java, Boolean::class.java, Int::class.java)
        )
    }
}
