/*
 * Supplies the activity GameKitBridge reports as on top, plus activity and package helpers: hiding
 * the keyboard, showing a blocking spinner, and testing whether a package is installed.
 */
package com.welviza.gamekit.android.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar

/**
 * The activity on top (kept by GameKitBridge's lifecycle callbacks) and small activity helpers.
 */
object ActivityUtil {

    val currentActivity: Activity?
        get() = GameKitBridge.currentActivity

    fun hideSoftKeyboard(activity: Activity) {
        // Uses the focused view's window token, falling back to the decor view; with neither,
        // nothing happens.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** A spinner over the activity that can't be cancelled; the caller dismisses it. */
    fun showLoadingDialog(activity: Activity): Dialog? {
        // A finishing activity gets no dialog, so callers must handle null.
        if (activity.isFinishing) return null
        return Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            show()
        }
    }

    /**
     * An unknown package gives false rather than an exception.
     */
    fun checkAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
