package com.welviza.gamekit.android.utils

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Applies the remote config's game theme to a view tree: text buttons (clickable text views that
 * are neither buttons nor inputs) take the theme's text-button colour.
 */
object ThemeUtil {
    fun refreshAllView(view: View) {
        val color = GameKitBridge.remoteConfig?.gameTheme?.textButton?.textColor?.light ?: return
        val parsed = try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            return
        }
        apply(view, parsed)
    }

    private fun apply(view: View, color: Int) {
        if (view is TextView && view !is Button && view !is EditText && view.isClickable) {
            view.setTextColor(color)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) apply(view.getChildAt(i), color)
        }
    }
}
