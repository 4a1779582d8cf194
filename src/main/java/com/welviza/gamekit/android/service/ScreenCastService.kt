/*
 * Records the screen through a media projection into a MediaRecorder file while running as a
 * foreground service. onStartCommand goes foreground and turns the grant into a projection. It
 * then prepares the recorder, mirrors the screen into the recorder's surface through a virtual
 * display and starts recording. Any failure releases what was made and stops the service. The
 * three nullable fields are the shared state: a non-null recorder means a recording is running,
 * and release clears all three. onDestroy is reached by stopping the service or by the
 * projection's stop callback, and it finishes the file, releases everything and removes the
 * notification.
 */
package com.welviza.gamekit.android.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.LanguageUtil
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.android.view.VideoFloatingEntry
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import java.io.File

/**
 * Records the screen (and the microphone) into an mp4 in the app's movies folder while it runs,
 * as a foreground service. Started by ScreenCastUtil with the screen-capture grant (extras
 * resultCode, data) and the size (width, height, dpi, videoName); stopping it ends the file.
 */
class ScreenCastService : Service() {

    companion object {
        private const val CHANNEL_ID = "gamekit_screen_cast"
        private const val NOTIFICATION_ID = 60002
    }

    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes foreground before anything else, even before the early return, because newer
        // Android versions accept the capture grant only from a foreground service of the
        // media-projection type.
        startForeground()
        // A second start while recording keeps the running recording.
        if (intent == null || mediaRecorder != null) return START_NOT_STICKY
        // Missing extras fall back to a cancelled result code, a size of 0 by 0 and a density of
        // 1. A cancelled or missing grant makes getMediaProjection return null, and the throw
        // below sends that to the catch branch.
        val resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED)
        @Suppress("DEPRECATION")
        val data: Intent? = intent.getParcelableExtra("data")
        val width = intent.getIntExtra("width", 0)
        val height = intent.getIntExtra("height", 0)
        val dpi = intent.getIntExtra("dpi", 1)
        val videoName = intent.getStringExtra("videoName") ?: "${System.currentTimeMillis()}.mp4"
        try {
            val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = mpm.getMediaProjection(resultCode, data ?: Intent())
                ?: throw IllegalStateException("screen capture not granted")
            mediaProjection = projection
            // Falls back to internal storage when external app storage is not available.
            val dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
            @Suppress("DEPRECATION")
            val recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(File(dir, videoName).absolutePath)
                setVideoSize(width, height)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // The bit rate grows with the pixel count: 1280 by 720 gives 5 × 921600 = 4608000
                // bits per second.
                setVideoEncodingBitRate(5 * width * height)
                setVideoFrameRate(30)
                prepare()
            }
            mediaRecorder = recorder
            // a capture ended by the system (or another app's) ends the recording
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    stopSelf()
                }
            }, Handler(Looper.getMainLooper()))
            // The recorder's surface is only usable after prepare, so the display is created after
            // it; auto-mirror copies the main screen onto that surface.
            virtualDisplay = projection.createVirtualDisplay(
                "gamekit_screen_cast", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
            )
            // Started last, once the virtual display is feeding the surface.
            recorder.start()
            mdebug("ScreenCastService recording ${File(dir, videoName).absolutePath}")
            // Posted to the main thread because the floating entry is a view.
            Handler(Looper.getMainLooper()).post {
                ActivityUtil.currentActivity?.let { VideoFloatingEntry.show(it) }
            }
        } catch (e: Exception) {
            merror("ScreenCastService start failed: ${e.message}")
            // Frees whatever was created before the failure; fields that are still null are
            // skipped.
            release()
            ToastUtil.showL(LanguageUtil.attachBaseContext(this).getString(R.string.gamekit_vedio_recording_failed))
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        try {
            // stop can throw, for example when it is called so soon after start that no data was
            // recorded; catching it lets release still run.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            merror("ScreenCastService stop failed: ${e.message}")
        }
        release()
        VideoFloatingEntry.view?.visibility = android.view.View.INVISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        super.onDestroy()
    }

    /**
     * Each field is set to null after it is released, so the second call made by the failure path
     * followed by onDestroy does nothing.
     */
    private fun release() {
        mediaRecorder?.release()
        mediaRecorder = null
        virtualDisplay?.release()
        virtualDisplay = null
        mediaProjection?.stop()
        mediaProjection = null
    }

    private fun startForeground() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists changes nothing, so repeating it on every
            // start has no further effect.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.gamekit_screen_cast_channel), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(R.drawable.gamekit_float_icon)
            .setContentTitle(getString(R.string.gamekit_screen_cast_recording))
            .build()
        // From Android Q on, the foreground type names media projection to match the capture this
        // service performs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}
