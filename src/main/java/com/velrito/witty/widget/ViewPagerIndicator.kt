/*
 * Draws a row of dot indicators for a pager, with the current page shown as a stretched pill in
 * the theme colour. onMeasure fixes the dot diameter from the height, and onDraw lays the dots out
 * centred, 2 diameters per slot, with one extra slot given to the current pill. Callers move
 * leftOffset and rightOffset during a swipe to shift length between the current pill and its next
 * and previous neighbours. Each public property setter calls invalidate(), so changes redraw on
 * the next frame.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.screenWidth

class ViewPagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Setting any of these four properties calls invalidate(). leftOffset and rightOffset are used
     * as fractions: leftOffset lengthens the next dot and rightOffset the previous one, both taken
     * from the current pill.
     */
    var count: Int = 0
        set(count) {
            field = count
            invalidate()
        }
    var currentIndex: Int = 0
        set(currentIndex) {
            field = currentIndex
            invalidate()
        }
    var leftOffset = 0F
        set(value) {
            field = value
            invalidate()
        }
    var rightOffset = 0F
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Set in onMeasure from the measured height, so onDraw must run after a measure pass.
     */
    private var diameter = 0// 底部指示小圆点的直径
    private var totalWidth = 0// 默认显示的总宽度
    private val paintGray: Paint = Paint()
    private val paintBlue: Paint = Paint()
    private var start = 0

    init {
        paintBlue.isAntiAlias = true
        paintBlue.color = ContextCompat.getColor(context, R.color.colorTheme)
        paintGray.isAntiAlias = true
        paintGray.color = ContextCompat.getColor(context, R.color.colorGrayBackground)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        // When the width is not exact, the view takes the full screen width, so centring in onDraw
        // is relative to the screen.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
            width = screenWidth
        }
        var height = View.MeasureSpec.getSize(heightMeasureSpec)
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY) {
            height = dip(10)
        }
        diameter = height

        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas?) {
        // Each dot owns 2 diameters, plus one diameter of extra length for the pill, e.g. count 3
        // and diameter 10 gives 70.
        totalWidth = count * diameter * 2 + diameter
        start = (width - totalWidth) / 2

        // 当前项及其前一项的结束位置
        var total = 0F

        for (index in 0 until count){
            var startX = 0F
            var overX = 0F
            when (index) {
                currentIndex -> {
                    // total is still 0 only when no previous dot was drawn, i.e. currentIndex is
                    // 0, so the pill starts at the row start.
                    startX = if (total == 0F) {
                        start.toFloat()
                    } else {
                        total + diameter
                    }
                    // The extra lengths 2d(1-l-r), 2d·l and 2d·r always sum to 2d, so the dots
                    // after currentIndex + 1 keep their fixed slots. With d 10, start 0, current 1
                    // and no offsets, the dots run 0–10, 20–50, 60–70.
                    overX = diameter + diameter * 2 * (1 - leftOffset - rightOffset)
                    canvas?.drawRoundRect(startX, 0F, startX + overX, diameter.toFloat(), diameter.toFloat(), diameter.toFloat(), paintBlue)
                    total = startX + overX
                }

                currentIndex + 1 -> {
                    startX = total + diameter
                    overX = diameter + diameter * 2 * leftOffset
                    canvas?.drawRoundRect(startX, 0F, startX + overX, diameter.toFloat(), diameter.toFloat(), diameter.toFloat(), paintGray)
                }

                currentIndex - 1 -> {
                    startX = start + index * diameter * 2F
                    overX = diameter + diameter * 2 * rightOffset
                    canvas?.drawRoundRect(startX, 0F, startX + overX, diameter.toFloat(), diameter.toFloat(), diameter.toFloat(), paintGray)
                    total = startX + overX
                }

                in 0 until currentIndex -> {
                    startX = start + index * diameter * 2F
                    overX = diameter.toFloat()
                    canvas?.drawRoundRect(startX, 0F, startX + overX, diameter.toFloat(), diameter.toFloat(), diameter.toFloat(), paintGray)
                }

                else -> {
                    // Shifted by one slot to leave room for the extra length of the current pill.
                    startX = start + (index + 1) * diameter * 2F
                    overX = diameter.toFloat()
                    canvas?.drawRoundRect(startX, 0F, startX + overX, diameter.toFloat(), diameter.toFloat(), diameter.toFloat(), paintGray)
                }
            }
        }
    }
}
