/*
 * Builds state-dependent text, background and border colours for a clickable text view. Disabled
 * colours come from styled attributes, and a pressed background is derived by darkening the normal
 * one.
 */
package com.velrito.witty.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.StateSet
import androidx.core.content.ContextCompat
import com.velrito.witty.R

/**
 * 通用按钮
 */
class WittyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WittyTextView(context, attrs, defStyleAttr) {

    private val backgroundDisabledColor: Int
    private val textDisabledColor: Int
    private val borderDisabledColor: Int

    init {
        val defaultDisableColor = ContextCompat.getColor(context, R.color.colorHint)

        // The indices passed to getColor address entries of R.styleable.WittyButton. Each colour
        // falls back to colorHint or white when it is not set.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WittyButton, defStyleAttr, 0)
        backgroundDisabledColor = typedArray.getColor(0, defaultDisableColor)
        textDisabledColor = typedArray.getColor(2, Color.WHITE)
        borderDisabledColor = typedArray.getColor(1, defaultDisableColor)
        typedArray.recycle()
        // Without this the pressed state would never be reached and the pressed background would
        // not show.
        isClickable = true
    }

    /**
     * ColorStateList uses the first state set that matches, so enabled must come before WILD_CARD,
     * which then only applies when the view is disabled.
     */
    override fun createTextSelector(): ColorStateList {

        val colors = intArrayOf(ttTextColor, textDisabledColor)
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD)
        return ColorStateList(states, colors)
    }

    /**
     * 背景色选择器
     */
    override fun createBackgroundSelector(): ColorStateList {

        // Pressed is listed first so a pressed, enabled button gets the darker colour rather than
        // the plain enabled one.
        val colors = intArrayOf(getPressedColor(ttBackgroundColor), ttBackgroundColor, backgroundDisabledColor)
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD)
        return ColorStateList(states, colors)
    }

    /**
     * 边框选择器
     */
    override fun createStrokeSelector(): ColorStateList {

        val colors = intArrayOf(ttBorderColor, borderDisabledColor)
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD)
        return ColorStateList(states, colors)
    }

    /**
     * 按下状态的颜色：各通道取原色的 4/5
     */
    private fun getPressedColor(og: Int): Int {
        val red = Color.red(og)
        val green = Color.green(og)
        val blue = Color.blue(og)
        // Integer division truncates, e.g. 255 becomes 204 and 200 becomes 160. Color.rgb returns
        // an opaque colour, so any alpha in og is dropped.
        return Color.rgb(4 * red / 5, 4 * green / 5, 4 * blue / 5)
    }
}
