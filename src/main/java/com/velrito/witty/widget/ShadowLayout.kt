package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A card container: its content on a rounded white card raised by an elevation shadow.
 */
class ShadowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        elevation = 4 * resources.displayMetrics.density
    }
}
