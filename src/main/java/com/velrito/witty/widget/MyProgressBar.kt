/*
 * Draws a circular progress ring with three layers: a translucent full-circle track, a themed arc
 * that starts at the top and sweeps clockwise by progress over max, and a centered whole-number
 * percentage. Measurement writes mWidth, mHeight and possibly defaultRadius, and onDraw reads all
 * three, so drawing relies on a measure pass having run first. The setters only update fields and
 * invalidate, and every derived value is recomputed in onDraw.
 */
package com.velrito.witty.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.velrito.witty.R

class MyProgressBar(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val backgroundPaint = Paint()
    private val progressBarPaint = Paint()
    private val textPaint = Paint()
    /**
     * Stroke width in pixels, shared by the track and the arc; measurement adds it to the diameter
     * so half a stroke on each side stays inside the view.
     */
    private val strokeWidth = 30
    /**
     * Radius of the stroke's centerline; getMeasureSize overwrites it whenever a dimension is
     * EXACTLY.
     */
    private var defaultRadius = 200
    private var mWidth = 200
    private var mHeight = 200
    private var mProgress: Long = 0
    private var mMaxProgress: Long = 100
    private var mText = "$mProgress%"
    /**
     * Pixels from 16dp via dip, e.g. 32px at density 2; onDraw also reads this field to offset the
     * text baseline.
     */
    private var textSize = dip(context, 16f)

    init {
        backgroundPaint.color = Color.parseColor("#80FFFFFF")
        backgroundPaint.style = Paint.Style.STROKE
        backgroundPaint.strokeWidth = strokeWidth.toFloat()
        backgroundPaint.isAntiAlias = true
        progressBarPaint.color = ContextCompat.getColor(context, R.color.colorTheme)
        progressBarPaint.style = Paint.Style.STROKE
        progressBarPaint.strokeWidth = strokeWidth.toFloat()
        progressBarPaint.isAntiAlias = true
        progressBarPaint.strokeCap = Paint.Cap.ROUND
        textPaint.color = ContextCompat.getColor(context, R.color.white)
        textPaint.textSize = textSize
        textPaint.isFakeBoldText = true
        textPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
    }

    fun setProgress(progress: Long) {
        // Values outside 0..mMaxProgress are ignored, not clamped, and no redraw is requested.
        if (progress in 0..mMaxProgress) {
            mProgress = progress
            invalidate()
        }
    }

    fun setMaxProgress(progress: Long) {
        // The range accepts any non-negative Long, so only negative values are rejected.
        if (progress in 0..Long.MAX_VALUE) {
            this.mMaxProgress = progress
            // Re-checks the current progress against the new max; if it now exceeds the max it is
            // left unchanged and no redraw is triggered.
            setProgress(mProgress)
        }
    }

    fun getMaxProgress(): Long {
        return mMaxProgress
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = getMeasureSize(widthMeasureSpec)
        mHeight = getMeasureSize(heightMeasureSpec)
        setMeasuredDimension(mWidth, mHeight)
    }

    private fun getMeasureSize(m: Int): Int {
        // Default size when a dimension is not EXACTLY: 200 * 2 + 30 = 430 px.
        var result = defaultRadius * 2 + strokeWidth //默认大小
        val mode = View.MeasureSpec.getMode(m)
        val size = View.MeasureSpec.getSize(m)
        if (mode == View.MeasureSpec.EXACTLY) {
            result = size //在match_parent和具体值时候，measureSpec 都布局里的大小
            // E.g. an exact size of 400 gives 200 - 15 = 185, so the outer stroke edge lands at
            // 200; height is measured after width, so an exact height decides the final radius.
            defaultRadius = size / 2 - strokeWidth / 2
        }
        return result
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.drawCircle((mWidth / 2).toFloat(), (mHeight / 2).toFloat(), defaultRadius.toFloat(), backgroundPaint)

        // Here radius is the diameter, which becomes the side of the arc's square bounding box
        // centered in the view.
        val radius = defaultRadius * 2
        val left = (mWidth / 2).toFloat() - radius / 2
        val top = mHeight / 2 - radius / 2
        // E.g. progress 25 of max 100 gives 3.6 * 25 = 90 degrees.
        val sweepAngle = 360f / mMaxProgress * mProgress

        // A start of 270 degrees is the top of the circle, and a positive sweep runs clockwise on
        // an Android canvas.
        canvas?.drawArc(left, top.toFloat(), (left + radius), (top + radius).toFloat(), 270f, sweepAngle, false, progressBarPaint)

        // toInt truncates: 1 of 3 gives 33.33, shown as "33%".
        mText = "${(100f / mMaxProgress * mProgress).toInt()}%"
        val textWidth = textPaint.measureText(mText)

        // Shifting the baseline down by half the text size roughly centers the glyphs vertically.
        canvas?.drawText(mText, (mWidth / 2).toFloat() - textWidth / 2, mHeight / 2 + textSize / 2, textPaint)
    }

    fun dip(context: Context, value: Float): Float {
        val resources: Resources = context.resources
        return value * resources.displayMetrics.density
    }

    /**
     * Both the field and the paint are updated because onDraw uses the field for the baseline
     * offset.
     */
    fun setTextSize(textSize: Float) {
        this.textSize = textSize
        textPaint.textSize = textSize
        invalidate()
    }
}
