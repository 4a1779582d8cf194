/*
 * Registers a media-store observer on the main looper. Each change queries the newest image, and
 * the share screen opens on the top activity for it when it was added after listening began,
 * differs from the last offered path and has a screenshot keyword in its path. A second
 * startListen without stopListen does nothing.
 */
package com.welviza.gamekit.android.utils

import android.app.Application
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.welviza.gamekit.android.activity.GameKitShareActivity
import com.welviza.gamekit.entities.ShareContent
import com.welviza.gamekit.entities.SocialPlatform
import com.welviza.gamekit.logging.mdebug

/**
 * Watches the media store for new screenshots taken while the game runs and offers to share each
 * one (remote config screenshotShareAllowed).
 */
class ScreenShotListenManager private constructor(private val application: Application) {

    companion object {
        /**
         * Checked against the lowercased path, so "Screenshot_1.png" matches "screenshot".
         */
        private val KEYWORDS = listOf("screenshot", "screen_shot", "screen-shot", "screencapture", "screen_capture")

        fun newInstance(application: Application) = ScreenShotListenManager(application)
    }

    private var observer: ContentObserver? = null
    /**
     * Wall-clock milliseconds at startListen, compared with each image's add time.
     */
    private var startedAt = 0L
    /**
     * The last offered path, so repeated change notices for one image open the share screen only
     * once.
     */
    private var lastPath = ""

    fun startListen() {
        if (observer != null) return
        startedAt = System.currentTimeMillis()
        observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                latestImage()?.let { onScreenShot(it) }
            }
        }
        // notifyForDescendants is true, so changes to single image URIs under the collection also
        // reach onChange.
        application.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer!!
        )
    }

    fun stopListen() {
        observer?.let { application.contentResolver.unregisterContentObserver(it) }
        observer = null
    }

    @Suppress("DEPRECATION")
    private fun latestImage(): String? {
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED)
        return try {
            application.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"
            )?.use { c ->
                if (!c.moveToFirst()) return null
                val path = c.getString(0) ?: return null
                // DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds comparable with
                // startedAt, e.g. 1700 s becomes 1,700,000 ms.
                val added = c.getLong(1) * 1000
                // Only a new image taken after listening started whose path names a screenshot.
                if (added < startedAt || path == lastPath) return null
                if (KEYWORDS.none { path.lowercase().contains(it) }) return null
                path
            }
        } catch (e: SecurityException) {
            null
        }
    }

    private fun onScreenShot(path: String) {
        lastPath = path
        mdebug("screenshot $path")
        val activity = ActivityUtil.currentActivity ?: return
        // One ShareContent per SocialPlatform, all carrying this image.
        GameKitShareActivity.startSelf(activity, SocialPlatform.values().map { ShareContent(it, imagePath = path) }.toTypedArray())
    }
}
