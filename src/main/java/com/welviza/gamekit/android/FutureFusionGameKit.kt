package com.welviza.gamekit.android

import android.app.Activity
import com.welviza.gamekit.BackgroundEvents
import com.welviza.gamekit.android.activity.GameKitShareActivity
import com.welviza.gamekit.android.activity.PermissionActivity
import com.welviza.gamekit.android.utils.ClazzUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.PlugUtil
import com.welviza.gamekit.entities.ShareContent
import com.welviza.gamekit.entities.SocialPlatform
import com.welviza.gamekit.utils.KTPlayInterface
import com.welviza.gamekit.utils.PlugInterface
import com.welviza.gamekit.utils.PromiseInterface

/**
 * GameKit's facade for the screens and the Java-facing proxies: the background events, the
 * forum SDKs, permissions and sharing.
 */
object FutureFusionGameKit {

    /** Login, switch, connect, share and playback events (GameKitBridge's, once init ran). */
    @JvmStatic
    val backgroundEvents: BackgroundEvents?
        get() = GameKitBridge.backgroundEvents

    /** The KTPlay community, through the support module's companion (absent: nothing opens). */
    val ktPlay: KTPlayInterface = object : KTPlayInterface {
        private val util = "com.welviza.gamekit.support.KTPlayUtil\$Companion"
        override fun show() {
            ClazzUtil.invokeStaticMethod(util, "show", arrayOf(), arrayOf())
        }
        override fun onShow(callback: () -> Unit) {
            ClazzUtil.invokeStaticMethod(util, "onShow", arrayOf(callback), arrayOf(Function0::class.java))
        }
        override fun onDismiss(callback: () -> Unit) {
            ClazzUtil.invokeStaticMethod(util, "onDismiss", arrayOf(callback), arrayOf(Function0::class.java))
        }
        override fun onStatusChanged(callback: (Boolean) -> Unit) {
            ClazzUtil.invokeStaticMethod(util, "onStatusChanged", arrayOf(callback), arrayOf(Function1::class.java))
        }
    }

    /** The Plug community. */
    val plug: PlugInterface = PlugUtil()

    /** Asks for [permissions], explaining them first; resolves when all are granted. */
    fun requestPermission(activity: Activity, permissions: Array<String>): PromiseInterface<Unit> =
        PermissionActivity.startSelf(activity, permissions)

    /** Shares [contents] on the platform the player picks (one content: at once). */
    fun share(activity: Activity, contents: Array<ShareContent>): PromiseInterface<SocialPlatform> =
        GameKitShareActivity.startSelf(activity, contents)
}
