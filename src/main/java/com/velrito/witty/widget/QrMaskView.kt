/*
 * Draws a scanner-style overlay: blue hooks in the four corners, a thin white frame, and a
 * gradient band that slides from top to bottom. An endless two-second animator feeds a 0..1
 * progress value into onDraw through invalidate. The detach and attach callbacks stop and restart
 * that animator. The band is only tinted once onMeasure has built the shared gradient shader from
 * the measured width.
 */
package com.velrito.witty.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip

class QrMaskView @JvmOverloads constructor(context: Context,
                                           attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * Hook bars are rectLength long and rectWidth thick, and rectWidth is also how far the frame
     * and the scan band are inset from each edge.
     */
    private var rectLength = context.dip(15).toFloat() //四角勾长度
    private var rectWidth = context.dip(4.5f).toFloat() //四角勾宽度
    private var strokeWidth = 3f  //四角线宽度
    private var lineWidth = context.dip(2f).toFloat() //扫描线宽

    private var paint = Paint()
    private var progress = 0f
    private var blue = ContextCompat.getColor(context, R.color.colorTheme)
    private var white = Color.WHITE
    private var animator: ValueAnimator
    private var lineGradient: LinearGradient? = null

    init {
        paint.isAntiAlias = true
        paint.strokeWidth = strokeWidth

        // The animator has no target, so it only drives progress. It is started at construction
        // and repeats until it is cancelled on detach.
        animator = ObjectAnimator.ofFloat(0f, 1f)
        animator.duration = 2000
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
        animator.addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        // The gradient is built only on the first measure, so it keeps that pass's width. It is
        // transparent over the first and last tenth and rises to blue at the midpoint, so the band
        // fades out toward both sides.
        if (lineGradient == null) {
            lineGradient = LinearGradient(0f, 0f, measuredWidth - rectWidth, lineWidth,
                intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, blue, Color.TRANSPARENT, Color.TRANSPARENT),
                floatArrayOf(0f, 0.1f, 0.5f, 0.9f, 1f),
                Shader.TileMode.REPEAT)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        //四角勾
        paint.shader = null
        paint.color = blue
        paint.style = Paint.Style.FILL

        // Each corner is two filled bars forming an L: a horizontal bar rectLength wide on the
        // outer edge and a vertical bar rectWidth wide that completes the hook.
        canvas.drawRect(0f, 0f, rectLength, rectWidth, paint)
        canvas.drawRect(0f, rectWidth, rectWidth, rectLength, paint)
        canvas.drawRect(measuredWidth - rectLength, 0f, measuredWidth.toFloat(), rectWidth, paint)
        canvas.drawRect(measuredWidth - rectWidth, rectWidth, measuredWidth.toFloat(), rectLength, paint)
        canvas.drawRect(0f, measuredHeight - rectLength, rectWidth, measuredHeight.toFloat(), paint)
        canvas.drawRect(rectWidth, measuredHeight - rectWidth, rectLength, measuredHeight.toFloat(), paint)
        canvas.drawRect(measuredWidth - rectWidth, measuredHeight - rectLength, measuredWidth.toFloat(), measuredHeight.toFloat(), paint)
        canvas.drawRect(measuredWidth - rectLength, measuredHeight - rectWidth, measuredWidth - rectWidth, measuredHeight.toFloat(), paint)

        //四个矩形边框
        paint.color = white
        paint.style = Paint.Style.STROKE
        // The frame lines run along the inner edges of the hooks, inset by rectWidth on every
        // side.
        canvas.drawLine(rectWidth, rectWidth, measuredWidth - rectWidth, rectWidth, paint)
        canvas.drawLine(rectWidth, rectWidth, rectWidth, measuredHeight - rectWidth, paint)
        canvas.drawLine(measuredWidth - rectWidth, rectWidth, measuredWidth - rectWidth, measuredHeight - rectWidth, paint)
        canvas.drawLine(rectWidth, measuredHeight - rectWidth, measuredWidth - rectWidth, measuredHeight - rectWidth, paint)

        //矩形中间的扫描条带
        paint.shader = lineGradient
        paint.style = Paint.Style.FILL
        // The band top moves from rectWidth at progress 0 to the height minus 2 × rectWidth at
        // progress 1. For a 300-pixel-high view with rectWidth 10, the travel is 270, so at
        // progress 0.5 the band runs from 145 to 145 plus lineWidth.
        canvas.drawRect(rectWidth, rectWidth + progress * (measuredHeight - 3 * rectWidth),
            measuredWidth - rectWidth, rectWidth + progress * (measuredHeight - 3 * rectWidth) + lineWidth, paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }

    /**
     * Restarts the animator after onDetachedFromWindow cancels it. The isStarted check skips the
     * restart while the animator is still running from construction.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!animator.isStarted) {
            animator.start()
        }
    }

}
