/*
 * Keeps one shared overlay view for screen-cast video. It is added to an activity's content on the
 * first show, and after that only its visibility changes. hide also stops screen casting through
 * the current activity.
 */
package com.welviza.gamekit.android.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.ScreenCastUtil
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.minfo

object VideoFloatingEntry {

    /**
     * The inflated overlay, kept across calls; it is non-null once show has run.
     */
    var view: View? = null

    fun show(activity: Activity) {
        if (this.view == null) {
            val view = LayoutInflater
                .from(activity)
                .inflate(R.layout.gamekit_video_floatingentry, null)
            this.view = view
            // The view is added over the whole window with MATCH_PARENT in both directions, and
            // later show calls reuse it rather than adding it again.
            activity.window.addContentView(view, WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
        }
        this.view?.visibility = View.VISIBLE
    }

    fun hide() {
        // Hiding sets INVISIBLE, not GONE, and happens only when a current activity exists;
        // otherwise only a log line is written.
        this.view?.run {
            ActivityUtil.currentActivity?.let {
                ScreenCastUtil.stop(it)
                this.visibility = View.INVISIBLE
                mdebug("VideoFloatingEntry -》 hide")
            } ?: minfo("current activity is null")
        }
    }
}
