/*
 * A SeekBar fixed to the range 0..100 that also draws a white dot marking a default position.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

class DefPosSeekBar(context: Context, attributeSet: AttributeSet) :
    AppCompatSeekBar(context, attributeSet) {
    val defPosPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    var dotRadius = 0f
    var dotX = 0f
    var dotY = 0f

    init {
        // Zero padding and zero thumb offset make the thumb centre travel from half a thumb width
        // to the width minus half a thumb width, which dotX relies on.
        setPadding(0, 0, 0, 0)
        thumbOffset = 0
        setMax(100)
    }

    /**
     * Needs measured size, so call after layout. The dot is centred where the thumb's centre
     * sits at the given position.
     */
    fun setDefaultPosition(position: Int) {
        dotRadius = (Math.min(thumb.intrinsicWidth, thumb.intrinsicHeight) / 3).toFloat()
        // For example, with width 500, thumb 40 and position 50: 460 * 50 / 100 + 20 = 250.
        dotX = (measuredWidth - thumb.intrinsicWidth).toFloat() * position / max + thumb.intrinsicWidth / 2f
        dotY = (height / 2).toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The radius stays 0 until setDefaultPosition runs, so no dot is drawn before then.
        if (dotRadius > 0)
            canvas?.drawCircle(dotX, dotY, dotRadius, defPosPaint)
    }
}
