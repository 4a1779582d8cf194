package com.welviza.gamekit.android.view

import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.DisplayCutout
import com.google.android.material.appbar.CollapsingToolbarLayout
import android.content.Context

/**
 * Sets its minimum height to the action bar height plus, in portrait on API 28+,
 * the height of the first display cutout bounding rect.
 */
class GamekitCollapsingToolbarLayout(context: Context, attrs: AttributeSet?) :
    CollapsingToolbarLayout(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val statusBarHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The insets of the window this view is attached to, whatever context inflated it.
            val displayCutout: DisplayCutout? =
                rootWindowInsets.displayCutout
            if (displayCutout != null) {
                // Landscape, or a cutout with no bounding rects, adds nothing above the action
                // bar.
                if (displayCutout.boundingRects == null || displayCutout.boundingRects.size == 0 || this.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    0
                } else {
                    /* 需要的高度, 但字面意思是 bound: 边界.
                        * 通过cutout的边界的信息来确定刘海的高度
                        * 若非竖屏则需要的高度为0, 竖屏需要的高度为boundingRects[0]竖向的距离 */
                    // 根据屏幕方向，返回statusBar的高度，堵住顶部边缘结构，如刘海和圆角
                    displayCutout.boundingRects[0].height()
                }
            } else {
                0
            }
        } else {
            0
        }

        val tv = TypedValue()
        var actionBarHeight = 0
        // If the theme has no actionBarSize, the action bar part stays 0.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight =
                TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }

        // Example: an 80px cutout and a 168px action bar give a minimum height of 248px.
        minimumHeight = statusBarHeight + actionBarHeight
    }
}
