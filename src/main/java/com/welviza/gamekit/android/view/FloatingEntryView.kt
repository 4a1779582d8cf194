/*
 * Implements a draggable floating entry button that snaps to the nearest side, tucks half off
 * screen after three idle seconds, and fans out a row of attached buttons over a stretched
 * background. onTouch drags and clamps the view, then on release snaps it to a side and stores the
 * side and vertical fraction in MMKV for init to restore. A short press falls through to onClick,
 * which either toggles the buttons through slideButtons or brings a tucked view back. hide
 * restarts the single idle timer held in job, and createJob then reads the shared isHidden,
 * isTouch and button visibility.
 */
package com.welviza.gamekit.android.view

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.DisplayUtil
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.tracking.GAAnalytics
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

class FloatingEntryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatImageButton(context, attrs, defStyleAttr), View.OnTouchListener, View.OnClickListener {
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; createJob skips tucking while it is
     * set, so the view never slides away under a finger.
     */
    private var isTouch = false
    /**
     * Set only when the tuck move in createJob completes, and cleared by resetViewLocal, a release
     * or the un-tuck in onClick; it decides what a click does.
     */
    private var isHidden = false
    private var openCallback: (() -> Unit)? = null
    /**
     * MMKV key for the side the view last snapped to: 0 for left, 1 for right.
     */
    private val defaultX = "Floating_Default_X"
    /**
     * MMKV key for translationY divided by screenHeight, so a saved 0.5 restores to 960 px on a
     * 1920 px screen.
     */
    private val defaultY = "Floating_Default_Y"
    private val floatingActionButtons = mutableListOf<ConstraintLayout>()
    private var backgroundView: AppCompatImageView? = null
    /**
     * The pending idle timer; hide cancels it before starting another.
     */
    private var job: Job? = null

    private var originX = 0f
    private var originY = 0f
    /**
     * Touch point inside the view at ACTION_DOWN; because the view follows the finger, event.x
     * minus this gives each move's delta.
     */
    private var moveX = 0f
    private var moveY = 0f
    private val clickDelayTime = 600
    private var lastClickTime = 0L

    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Width of the first display cutout in landscape, set in onAttachedToWindow and 0 until then;
     * it is the left bound for the view.
     */
    private var notchWidth = 0

    init {
        screenWidth = DisplayUtil.getScreenWidth(context)
        screenHeight = DisplayUtil.getScreenHeight(context)
        mdebug("screenWidth $screenWidth screenHeight $screenHeight")
        this.setOnTouchListener(this)
        this.setOnClickListener(this)

        // Only defaultY decides whether a position was saved. It is written on every ACTION_UP or
        // ACTION_CANCEL, while defaultX falls back to 0, which means the left edge.
        if (!MMKV.defaultMMKV().containsKey(defaultY)) {
            // With no saved position, start one 44dp size in from the right edge and a size above
            // two thirds of the height; at 1080 by 1920 px with 44dp as 132 px that gives 948 and
            // 1148.
            translationX = screenWidth - resources.getDimension(R.dimen.gamekit_dimen_44dp)
            translationY =
                screenHeight * 2 / 3 - resources.getDimension(R.dimen.gamekit_dimen_44dp)
        } else {
            // notchWidth is still 0 here, so a left-side view starts at 0 until onAttachedToWindow
            // pushes it past a cutout.
            translationX = if (MMKV.defaultMMKV().getInt(defaultX, 0) == 0) {
                notchWidth.toFloat()
            } else {
                screenWidth - resources.getDimension(R.dimen.gamekit_dimen_44dp)
            }
            translationY = MMKV.defaultMMKV().getFloat(
                defaultY,
                0f
            ) * screenHeight
        }
        // Starts the idle countdown so an untouched view tucks away.
        hide()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Cutout insets exist only from API 28 and rootWindowInsets only once attached, so the
        // cutout is read here rather than in init; in portrait notchWidth stays 0.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootWindowInsets.displayCutout?.boundingRects?.takeIf { it.isNotEmpty() }?.let { it ->
                notchWidth = it.getOrNull(0)?.width() ?: 0
                if (translationX <= notchWidth) {
                    translationX = notchWidth.toFloat()
                }
                mdebug("notchWidth $notchWidth")
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Any touch on a tucked view first snaps it back to full view at its edge, without
        // animation.
        if (isHidden) {
            resetViewLocal()
        }
        if (event == null) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouch = true
                moveX = event.x
                moveY = event.y
                originX = event.rawX
                originY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // Manhattan distance in raw pixels from the press point; at 5 or more, such as 3
                // across and 2 down, it counts as a drag, and an open menu collapses instantly.
                if ((abs(event.rawX - originX) + abs(event.rawY - originY)) >= 5f) {
                    if (isOpen()) {
                        resetButtonsLocal()
                    }
                }
                // Adds the finger's movement to the position, then clamps so the whole view stays
                // between notchWidth and the right edge and between top and bottom.
                translationX = x + (event.x - moveX)
                translationY = y + (event.y - moveY)
                if (translationX < notchWidth) {
                    translationX = notchWidth.toFloat()
                }
                if (translationY < 0) {
                    translationY = 0f
                }
                if (translationX > screenWidth - resources.getDimension(R.dimen.gamekit_dimen_44dp)) {
                    translationX = screenWidth - resources.getDimension(R.dimen.gamekit_dimen_44dp)
                }
                if (translationY > screenHeight - resources.getDimension(R.dimen.gamekit_dimen_44dp)) {
                    translationY = screenHeight - resources.getDimension(R.dimen.gamekit_dimen_44dp)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouch = false
                isHidden = false
                // The view's left edge picks the side; exactly centerX matches the first range and
                // goes left.
                val centerX = screenWidth / 2f
                when (x) {
                    in 0f..centerX -> {
                        // Delta -x + notchWidth lands the left edge on notchWidth; the completion
                        // restarts the timer, since one firing mid-drag did nothing because of
                        // isTouch.
                        FloatingEntryAnimation.moveByX(this, -x + notchWidth) { hide() }
                        MMKV.defaultMMKV().encode(defaultX, 0)
                    }
                    in centerX..screenWidth.toFloat() -> {
                        // Delta screenWidth - x - width lands the right edge on the screen edge.
                        FloatingEntryAnimation.moveByX(this, screenWidth - x - width) { hide() }
                        MMKV.defaultMMKV().encode(defaultX, 1)
                    }
                }
                MMKV.defaultMMKV().encode(defaultY, translationY / screenHeight)
                // A drag consumes the event so it is not taken as a click
                if ((abs(event.rawX - originX) + abs(event.rawY - originY)) >= 5f) {
                    return true
                }
            }
        }
        // Returning false lets the view's own touch handling run, which turns a tap into onClick.
        return false
    }

    fun registerOpenCallback(callback: () -> Unit) {
        openCallback = callback
    }

    fun addButton(floatingActionButton: ConstraintLayout) {
        floatingActionButtons.add(floatingActionButton)
    }

    fun setBackgroundView(bg: AppCompatImageView) {
        backgroundView = bg
    }

    private val buttons: List<ConstraintLayout>
        get() = floatingActionButtons
    private val buttonSize: Int
        get() = floatingActionButtons.size

    /**
     * The menu counts as open when any button is VISIBLE; the background is not checked.
     */
    private fun isOpen(): Boolean {
        floatingActionButtons.forEach {
            if (it.visibility == VISIBLE) {
                return true
            }
        }
        return false
    }

    /**
     * Stacks each button and the background on the given point, the start from which slideButtons
     * fans them out.
     */
    private fun layoutButtons(x: Float, y: Float) {
        floatingActionButtons.forEach {
            it.translationX = x
            it.translationY = y
        }
        backgroundView?.translationX = x
        backgroundView?.translationY = y
    }

    override fun onClick(v: View?) {
        if (isFastClick()) return
        GAAnalytics.INSTANCE.logFAB("FAB_click")
        if (!isHidden) {
            openCallback?.invoke()
            slideButtons()
        } else {
            // Undoes the tuck: rotation and alpha back, and half a width toward the screen,
            // opposite to the way it tucked; the completion clears isHidden and restarts the
            // timer.
            FloatingEntryAnimation.rotation(this, 0f)
            FloatingEntryAnimation.alpha(this, 1f)
            if (x < screenWidth / 2) {
                FloatingEntryAnimation.moveByX(this, width / 2f) {
                    isHidden = false
                    hide()
                }
            } else {
                FloatingEntryAnimation.moveByX(this, -width / 2f) {
                    isHidden = false
                    hide()
                }
            }
        }
    }

    private fun hide() {
        // Runs on the main dispatcher because createJob changes view properties; cancelling first
        // means each call restarts the full wait instead of adding a second timer.
        CoroutineScope(Dispatchers.Main).launch {
            job?.cancel()
            job = launch { createJob() }
            job?.join()
        }
    }

    private suspend fun createJob() {
        delay(3000)
        if (!isHidden && !isTouch) {
            // An open menu is collapsed instantly and the timer restarted, so the entry never
            // tucks with its buttons out.
            if (isOpen()) {
                resetButtonsLocal()
                hide()
                return
            }
            // Moves half a width past the nearer edge; isHidden is set only when the move
            // completes, so a click during it still opens the menu.
            if (x < screenWidth / 2) {
                FloatingEntryAnimation.moveByX(this, -width / 2f) {
                    isHidden = true
                }
                FloatingEntryAnimation.rotation(this, 90f)
            } else {
                FloatingEntryAnimation.moveByX(this, width / 2f) {
                    isHidden = true
                }
                FloatingEntryAnimation.rotation(this, -90f)
            }
            FloatingEntryAnimation.alpha(this, 0.5f)
        }
    }

    private fun resetButtonsLocal() {
        // Collapses without animation: buttons and background jump back onto the entry and are
        // hidden.
        layoutButtons(x, y)
        buttons.forEach {
            it.visibility = GONE
        }
        backgroundView?.visibility = GONE
    }

    private fun resetViewLocal() {
        rotation = 0f
        alpha = 1f
        isHidden = false
        // Uses the same edges the release snap produces: notchWidth on the left, screenWidth minus
        // width on the right.
        translationX = if (x < screenWidth / 2) {
            notchWidth.toFloat()
        } else {
            screenWidth - width.toFloat()
        }
    }

    private fun slideButtons() {
        if (buttonSize == 0) return
        // Button i moves (i + 1) times 0.9 of the entry width; a 132 px entry gives 118.8, 237.6
        // and 356.4 px for three buttons.
        val offset: Double = width * 0.9
        val isOpen = isOpen()
        if (isOpen) {
            // Closing reverses the opening moves, hiding each button and the background only when
            // its animation ends.
            if (x < screenWidth / 2) {
                backgroundView?.let {
                    // Background goes from 260dp times (buttonSize + 1) / 6 back to 50dp; with
                    // three buttons and 260dp as 780 px that is 3120 / 6 = 520 px, in integer
                    // arithmetic.
                    FloatingEntryAnimation.scaleX(
                        it,
                        resources.getDimension(R.dimen.gamekit_dimen_260dp).toInt() * (buttonSize + 1) / 6,
                        resources.getDimension(R.dimen.gamekit_dimen_50dp).toInt(),
                        false
                    ) {
                        it.visibility = GONE
                    }
                }
                buttons.forEachIndexed { index, button ->
                    FloatingEntryAnimation.moveByX(button, (-offset * (index + 1)).toFloat()) {
                        buttons[index].visibility = GONE
                    }
                }
            } else {
                backgroundView?.let {
                    // Mirrors the left side, with the fourth argument true and buttons moving
                    // rightward back onto the entry.
                    FloatingEntryAnimation.scaleX(
                        it,
                        resources.getDimension(R.dimen.gamekit_dimen_260dp).toInt() * (buttonSize + 1) / 6,
                        resources.getDimension(R.dimen.gamekit_dimen_50dp).toInt(),
                        true
                    ) {
                        it.visibility = GONE
                    }
                }
                buttons.forEachIndexed { index, button ->
                    FloatingEntryAnimation.moveByX(button, (offset * (index + 1)).toFloat()) {
                        buttons[index].visibility = GONE
                    }
                }
            }
            // Restarts the timer after closing; opening does not, so an open menu is collapsed
            // when the running timer fires.
            hide()
        } else {
            // Opening stacks everything on the entry, shows it, then fans the buttons rightward
            // from a left-side entry and leftward from a right-side one.
            if (x < screenWidth / 2) {
                layoutButtons(x, y)
                backgroundView?.let {
                    it.visibility = VISIBLE
                    FloatingEntryAnimation.scaleX(
                        it,
                        resources.getDimension(R.dimen.gamekit_dimen_50dp).toInt(),
                        resources.getDimension(R.dimen.gamekit_dimen_260dp).toInt() * (buttonSize + 1) / 6,
                        false,
                        null
                    )
                }
                buttons.forEachIndexed { index, button ->
                    buttons[index].visibility = VISIBLE
                    FloatingEntryAnimation.moveByX(button, (offset * (index + 1)).toFloat(), null)
                }
            } else {
                layoutButtons(x, y)
                backgroundView?.let {
                    it.visibility = VISIBLE
                    FloatingEntryAnimation.scaleX(
                        it,
                        resources.getDimension(R.dimen.gamekit_dimen_50dp).toInt(),
                        resources.getDimension(R.dimen.gamekit_dimen_260dp).toInt() * (buttonSize + 1) / 6,
                        true,
                        null
                    )
                }
                buttons.forEachIndexed { index, button ->
                    buttons[index].visibility = VISIBLE
                    FloatingEntryAnimation.moveByX(button, (-offset * (index + 1)).toFloat(), null)
                }
            }
        }
    }

    /**
     * Compares with the previous attempt, accepted or not: taps at 0, 500 and 1000 ms are each
     * within 600 ms of the one before, so only the first passes.
     */
    private fun isFastClick(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val isFast = currentTimeMillis - lastClickTime < clickDelayTime
        lastClickTime = currentTimeMillis
        return isFast
    }
}
