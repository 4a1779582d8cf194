package com.welviza.gamekit.android.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.GameKitBridge
import java.lang.ref.WeakReference

/**
 * The floating entry over the game's screen: a button that the player drags to either edge and
 * that opens the player center. One entry at a time, on the activity of the latest show.
 */
object FloatingEntry {

    private var entry: WeakReference<FloatingEntryView>? = null

    fun show(activity: Activity) {
        val current = entry?.get()
        if (current != null && current.context === activity && current.parent != null) {
            current.visibility = View.VISIBLE
            return
        }
        hide()
        val size = activity.resources.getDimension(R.dimen.gamekit_dimen_44dp).toInt()
        val view = FloatingEntryView(activity).apply {
            id = R.id.gamekit_floating_entry
            setImageResource(R.drawable.gamekit_float_icon)
            background = null
            registerOpenCallback { GameKitBridge.showPlayerCenter(activity) }
        }
        // A plain container over the content: its empty area passes touches on to the game.
        val container = FrameLayout(activity)
        container.addView(view, FrameLayout.LayoutParams(size, size))
        activity.addContentView(
            container,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        entry = WeakReference(view)
    }

    fun hide() {
        entry?.get()?.let { view ->
            (view.parent?.parent as? ViewGroup)?.removeView(view.parent as View)
        }
        entry = null
    }
}
