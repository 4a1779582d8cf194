/*
 * A text view whose typeface is loaded from the app asset iconfont.ttf each time it is
 * constructed, so its text draws glyphs from that font.
 */
package com.welviza.gamekit.android.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class IconFontTextView(context: Context, attrs: AttributeSet?, defStyle : Int) : AppCompatTextView(context,attrs,defStyle) {

    constructor(context: Context) : this(context,null)
    constructor(context: Context,attrs: AttributeSet?): this(context,attrs,0)

    init {
        typeface = Typeface.createFromAsset(context.assets,"iconfont.ttf")
    }
}
