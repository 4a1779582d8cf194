package com.welviza.gamekit.android.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

/** The floating entry's short animations; onEnd runs when an animation has finished. */
object FloatingEntryAnimation {

    private const val DURATION = 300L

    /** Slides [view] by [dx] pixels along x. */
    fun moveByX(view: View, dx: Float, onEnd: (() -> Unit)?) {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, view.translationX, view.translationX + dx).apply {
            duration = DURATION
            onEnd?.let { end ->
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        end()
                    }
                })
            }
            start()
        }
    }

    /** Turns [view] to [degrees]. */
    fun rotation(view: View, degrees: Float) {
        ObjectAnimator.ofFloat(view, View.ROTATION, view.rotation, degrees).setDuration(DURATION).start()
    }

    /** Fades [view] to [alpha]. */
    fun alpha(view: View, alpha: Float) {
        ObjectAnimator.ofFloat(view, View.ALPHA, view.alpha, alpha).setDuration(DURATION).start()
    }

    /**
     * Widens or narrows [view] from [from] to [to] pixels. With [fromRight] its right edge stays
     * in place (the entry sits at the right side of the screen), otherwise its left edge.
     */
    fun scaleX(view: View, from: Int, to: Int, fromRight: Boolean, onEnd: (() -> Unit)?) {
        val startX = view.translationX
        ValueAnimator.ofInt(from, to).apply {
            duration = DURATION
            addUpdateListener {
                val width = it.animatedValue as Int
                view.layoutParams = view.layoutParams.apply { this.width = width }
                if (fromRight) view.translationX = startX + from - width
            }
            onEnd?.let { end ->
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        end()
                    }
                })
            }
            start()
        }
    }
}
