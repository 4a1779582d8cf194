/*
 * Reads the screen size from the context's resources on each call, in pixels.
 */
package com.welviza.gamekit.android.utils

import android.content.Context
import android.util.DisplayMetrics

object DisplayUtil {
    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    fun getScreenWidth(context: Context): Int = getDisplayMetrics(context).widthPixels

    fun getScreenHeight(context: Context): Int = getDisplayMetrics(context).heightPixels
}
