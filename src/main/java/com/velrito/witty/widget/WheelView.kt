/*
 * Keeps a list of strings, the index of the middle row and a drag offset in pixels; onDraw places
 * every row from the index and the offset, and onTouchEvent changes them. A move adds the finger's
 * travel to the offset. For each half row passed, it steps the selected index and takes a whole
 * row back off the offset, then reports through selecting. Lifting or cancelling zeroes the offset
 * and reports endSelect. setData and setDefault also reset the offset and redraw.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical picker wheel: the selected row sits in the middle with its neighbours above and below.
 * Dragging moves the rows; letting go settles on the row nearest the middle and reports it.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnSelectListener {
        fun endSelect(id: Int, text: String?)
        fun selecting(id: Int, text: String?)
    }

    private val items = ArrayList<String>()
    private var selected = 0
    private var offset = 0f
    private var lastY = 0f
    private var listener: OnSelectListener? = null
    /**
     * Rows are 40dp tall, and onMeasure asks for five rows of height.
     */
    private val rowHeight = 40 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.scaledDensity
    }

    val selectedText: String?
        get() = items.getOrNull(selected)

    fun setOnSelectListener(listener: OnSelectListener) {
        this.listener = listener
    }

    fun setData(list: List<String>) {
        items.clear()
        items.addAll(list)
        selected = 0
        offset = 0f
        invalidate()
    }

    fun refreshData(list: List<String>) = setData(list)

    fun setDefault(index: Int) {
        if (index in items.indices) {
            selected = index
            offset = 0f
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((rowHeight * 5).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // This is the baseline that centres a line of text vertically; ascent is negative, so
        // subtracting half of ascent plus descent moves the baseline down.
        val center = height / 2f - (paint.descent() + paint.ascent()) / 2
        items.forEachIndexed { i, text ->
            val y = center + (i - selected) * rowHeight + offset
            // Rows lying more than one row height outside the view are skipped.
            if (y > -rowHeight && y < height + rowHeight) {
                paint.color = if (i == selected) Color.BLACK else Color.GRAY
                canvas.drawText(text, width / 2f, y, paint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                offset += event.y - lastY
                lastY = event.y
                // Dragging down brings earlier rows to the middle, dragging up later ones.
                while (offset > rowHeight / 2 && selected > 0) {
                    // The row moves to the middle and the offset drops by one row, so nothing
                    // jumps on screen. Example: with rowHeight 40 and offset 25 (> 20), selected
                    // goes from 3 to 2 and offset becomes -15.
                    selected--
                    offset -= rowHeight
                }
                // At the first or last row these loops stop, so the offset keeps growing and the
                // rows follow the finger past the end until release.
                while (offset < -rowHeight / 2 && selected < items.size - 1) {
                    selected++
                    offset += rowHeight
                }
                listener?.selecting(selected, selectedText)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Release snaps back to the current row without animation, so the row left in the
                // middle is the one reported.
                offset = 0f
                invalidate()
                listener?.endSelect(selected, selectedText)
            }
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this view.
        return true
    }
}
