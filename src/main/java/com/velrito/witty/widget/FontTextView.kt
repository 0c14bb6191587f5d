/*
 * Text view that applies one shared bundled asset font on construction and turns off the extra
 * font padding.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.velrito.witty.common.ext.appContext

val newTypeface = Typeface.createFromAsset(appContext.assets, "yuanti_bold.ttf")

open class FontTextView(context: Context, attributeSet: AttributeSet) : AppCompatTextView(context, attributeSet) {
    init {
        setFont()
    }

    private fun setFont() {
        // Keeps the existing style bits, falling back to 0 (normal) when no typeface is set.
        setTypeface(newTypeface, typeface?.style ?: 0)
        includeFontPadding = false
    }
}
