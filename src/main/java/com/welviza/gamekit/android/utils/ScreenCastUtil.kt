/*
 * Starts and stops screen recording. start checks that the media projection service exists,
 * requests RECORD_AUDIO if needed, then launches the system screen-capture consent screen. The
 * host activity must forward its onActivityResult here, where the consent result, screen size,
 * density and a timestamped file name are packed into an intent for ScreenCastService. Between
 * those two calls the activity is held only through a weak reference, and stop ends the service.
 */
package com.welviza.gamekit.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.welviza.gamekit.R
import com.welviza.gamekit.android.FutureFusionGameKit
import com.welviza.gamekit.android.service.ScreenCastService
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import java.lang.ref.WeakReference

object ScreenCastUtil {
    // Request code for the screen capture intent
    private const val REQ_PERMISSION_MEDIA_PROJECTION = 60002

    /**
     * Written by start and read by onActivityResult; the weak reference does not keep the activity
     * alive, so a collected activity makes the later result be dropped.
     */
    private var activityRef: WeakReference<Activity>? = null
    fun start(activity: Activity) {
        activityRef = WeakReference(activity)
        // The safe cast yields null when the service is missing or has another type, which leads
        // to the failure toast below.
        val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
        if (null == mpm) {
            val context = ActivityUtil.currentActivity?.baseContext
            context?.let {
                val locContext = LanguageUtil.attachBaseContext(it)
                ToastUtil.showL(locContext.getString(R.string.gamekit_vedio_recording_failed))
            }
            return
        }
        if (PackageManager.PERMISSION_GRANTED !=
            ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO
            )
        ) {
            // If the permission is granted, the consent screen opens; if it is denied, only a
            // debug log is written and recording never starts.
            FutureFusionGameKit.requestPermission(
                activity, arrayOf(Manifest.permission.RECORD_AUDIO)
            ).then { _, _ ->
                activity.startActivityForResult(
                    mpm.createScreenCaptureIntent(),
                    REQ_PERMISSION_MEDIA_PROJECTION
                )
            }.otherwise { _, _ ->
                mdebug("otherwise permission Manifest.permission.RECORD_AUDIO")
            }
        } else {
            activity.startActivityForResult(
                mpm.createScreenCaptureIntent(),
                REQ_PERMISSION_MEDIA_PROJECTION
            )
        }
    }

    /**
     * Results carrying any other request code are ignored, so the host can forward all its results
     * here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val ref = activityRef
        // A null reference means start was never called in this process.
        if (null == ref) {
            merror("activity reference is null")
            return
        }
        if (requestCode == REQ_PERMISSION_MEDIA_PROJECTION) {
            // If the activity was collected, the method returns without showing any toast.
            if (ref.get() == null) {
                return
            }
            val activity = ref.get()
            // Without data there is no projection grant to hand to the service, so the user gets
            // the recording-failed toast instead.
            if (null == data || activity == null) {
                val context = ActivityUtil.currentActivity?.baseContext
                context?.let {
                    val locContext = LanguageUtil.attachBaseContext(it)
                    ToastUtil.showL(locContext.getString(R.string.gamekit_vedio_recording_failed))
                }
                return
            }
            val intent = Intent(activity, ScreenCastService::class.java)
            // resultCode and the consent data are forwarded unchanged, together with the
            // activity's current screen metrics.
            intent.putExtra("resultCode", resultCode)
            intent.putExtra("data", data)
            intent.putExtra("width", DisplayUtil.getScreenWidth(activity))
            intent.putExtra("height", DisplayUtil.getScreenHeight(activity))
            intent.putExtra(
                "dpi",
                DisplayUtil.getDisplayMetrics(activity).densityDpi
            )
            // The name comes from the current epoch milliseconds, so 1234567 ms gives
            // "1234567.mp4".
            intent.putExtra(
                "videoName", System.currentTimeMillis().toString() + ".mp4"
            )
            // From API 26 a service started this way must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent)
            } else {
                activity.startService(intent)
            }
        }
    }

    fun stop(context: Activity) {
        val intent = Intent(context, ScreenCastService::class.java)
        // stopService matches the service by its component, so this extra does not change which
        // service is stopped.
        intent.putExtra("resultCode", 9)
        context.stopService(intent)
    }
}
