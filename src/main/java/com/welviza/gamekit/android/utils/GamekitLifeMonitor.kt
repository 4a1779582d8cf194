package com.welviza.gamekit.android.utils

import android.app.Application
import android.os.SystemClock
import com.welviza.gamekit.logging.minfo

/**
 * Marks GameKit's init stages: before preInit's setup, right after init was started (the core's
 * remote work still running) and when the core's init completed, with the time since the start.
 */
class GamekitLifeMonitor {
    private var startedAt = 0L

    fun onGameKitInitBefore(application: Application) {
        startedAt = SystemClock.elapsedRealtime()
        minfo("GameKit init: before (${application.packageName})")
    }

    fun onGameKitInitLater(application: Application) {
        minfo("GameKit init: started, ${SystemClock.elapsedRealtime() - startedAt} ms")
    }

    fun onGameKitInitCompleted(application: Application) {
        minfo("GameKit init: completed, ${SystemClock.elapsedRealtime() - startedAt} ms")
    }
}
