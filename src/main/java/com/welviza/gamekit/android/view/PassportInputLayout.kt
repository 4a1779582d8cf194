/*
 * A TextInputLayout that puts an extra clear button into the frame holding the material end icon.
 * The button is shown only while the edit text is non-empty, and tapping it empties the field.
 * When remote config is present, the end icon tint comes from the theme's light text-button
 * colour. The constructor builds the button, and the text watcher that toggles it is attached
 * later in onFinishInflate.
 */
package com.welviza.gamekit.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ThemeUtil
import com.google.android.material.textfield.TextInputLayout

/**
 * Default style: [com.google.android.material.R.attr.textInputStyle]
 */
class PassportInputLayout : TextInputLayout {


    /**
     * Assigned in every constructor path before onFinishInflate reads it, so the watcher never
     * sees it uninitialised.
     */
    private lateinit var clearButton: View
    private var endIconFrame: FrameLayout? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, com.google.android.material.R.attr.textInputStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Looks up the end icon by the material library's internal id. If it is absent,
        // endIconFrame stays null and the button is inflated but never added to the layout.
        val endIcon = findViewById<View>(com.google.android.material.R.id.text_input_end_icon)
        endIconFrame = endIcon?.parent as? FrameLayout
        clearButton = LayoutInflater.from(context).inflate(com.welviza.gamekit.R.layout.gamekit_clearview, endIconFrame, false)
        ThemeUtil.refreshAllView(clearButton)
        endIconFrame?.addView(clearButton)
        clearButton.visibility = View.GONE
        // Setting empty text fires onTextChanged, which hides the button again.
        clearButton.setOnClickListener {
            editText?.setText("")
        }
        val remoteConfig = GameKitBridge.remoteConfig
        remoteConfig?.let {
            // The first state set matches views with selectableItemBackground and maps to
            // transparent. The empty set matches every other state and maps to the parsed colour.
            // Color.parseColor throws if the string is not a valid colour.
            val colorStateList = ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.selectableItemBackground),
                        intArrayOf()
                ),
                intArrayOf(
                        Color.TRANSPARENT,
                        Color.parseColor(remoteConfig.gameTheme.textButton.textColor.light)
                )
            )
            setEndIconTintList(colorStateList)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Attached here rather than in the constructor because, for XML inflation, the EditText
        // child is only added during inflation.
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.isNotEmpty()) {
                        clearButton.visibility = View.VISIBLE
                    } else {
                        clearButton.visibility = View.GONE
                    }
                } else {
                    clearButton.visibility = View.GONE
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

    }

}
