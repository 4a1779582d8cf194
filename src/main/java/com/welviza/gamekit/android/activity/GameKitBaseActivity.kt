package com.welviza.gamekit.android.activity

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.LanguageUtil

/**
 * Base of GameKit's screens: GameKit's language, the title bar and a loading overlay.
 */
open class GameKitBaseActivity : AppCompatActivity() {

    private var loadingOverlay: View? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase))
    }

    /**
     * The layout's toolbar (gamekit_common_action_toolbar) shows [title] in its centre and
     * [backIcon] as navigation; a tap runs [headBackClickListener], or closes the screen without one.
     */
    fun initializeToolBar(title: String, headBackClickListener: View.OnClickListener?, @DrawableRes backIcon: Int) {
        val toolbar = findViewById<Toolbar>(R.id.gamekit_common_action_toolbar) ?: return
        toolbar.title = ""
        findViewById<TextView>(R.id.gamekit_common_head_title_center)?.text = title
        toolbar.setNavigationIcon(backIcon)
        toolbar.setNavigationOnClickListener(headBackClickListener ?: View.OnClickListener { onBackPressed() })
    }

    /** A progress overlay over the whole screen that swallows touches while shown. */
    fun isShowLoadingOverlay(show: Boolean) {
        runOnUiThread {
            if (show) {
                if (loadingOverlay == null) {
                    loadingOverlay = FrameLayout(this).apply {
                        isClickable = true
                        setBackgroundColor(0x33000000)
                        addView(ProgressBar(context), FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                    }
                    addContentView(loadingOverlay, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
                loadingOverlay?.visibility = View.VISIBLE
            } else {
                loadingOverlay?.visibility = View.GONE
            }
        }
    }
}
