/*
 * Draws, over a grid RecyclerView's children, a bitmap bubble holding a short text above each
 * visible child for which tipsGetter returns non-null, plus a horizontal divider under the first
 * item of each row. The bubble is as wide as the measured text plus bgPadding on each side, and
 * its height keeps the bitmap's aspect ratio. The paints, the bitmap and bgRect are created once
 * and reused on every draw pass.
 */
package com.velrito.witty.view.child.catNest

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import androidx.recyclerview.widget.RecyclerView

import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.sp

class AvatarTipItemDecoration(
    private val context: Context,
    private val spanCount: Int,
    private val dividerPadding: Int,
    private val dividerColor: Int,
    private val tipsGetter: (position: Int) -> String?
) : RecyclerView.ItemDecoration() {

    private val dividerPaint = Paint().apply {
        color = dividerColor
    }

    private val textPaint: Paint = Paint().apply {
        color = Color.WHITE
        textSize = context.sp(10).toFloat()
    }

    private val tipBgPaint = Paint().apply {
        color = Color.RED
    }

    private val bgPadding = context.dip(10)
    private val tipsBg = BitmapFactory.decodeResource(context.resources, R.drawable.bg_medal_tips)
    private val bgRect = RectF()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // If the child is no longer in the adapter this is RecyclerView.NO_POSITION (-1),
            // which is still passed to tipsGetter.
            val adapterPos = parent.getChildAdapterPosition(child)
            tipsGetter(adapterPos)?.also { tips ->
                val rect = Rect()
                textPaint.getTextBounds(tips, 0, tips.length, rect)
                val bgWidthFinal = rect.width().toFloat() + (bgPadding * 2)
                val widthRatio = bgWidthFinal / tipsBg.width
                val bgWidth = rect.width().toFloat() + (bgPadding * 2)
                // The bitmap height is scaled by the bubble-to-bitmap width ratio. For example, text
                // 40 wide and padding 10 give a width of 60; a bitmap 120 wide gives a ratio of
                // 0.5; a bitmap 40 high then gives a height of 20.
                val bgHeight = tipsBg.height * widthRatio
                // The bubble's left edge starts at the child's horizontal center.
                var x = (child.left + child.width * 0.5).toFloat()
                // Only last-column items are clamped: with spanCount 3, position 5 qualifies, and
                // a bubble that would pass the canvas edge is moved left so its right edge meets
                // it.
                if ((adapterPos + 1) % spanCount == 0 && x + bgWidth > c.width) {
                    x = c.width - bgWidth
                }
                val left = x
                // Subtracting the height places the bubble just above the child's top edge.
                val top = child.top - bgHeight
                // Gives the offset from the vertical center to the baseline, so the text sits
                // centered in the bubble.
                val textH = textPaint.fontMetrics.run { bottom - this.top } / 2 - textPaint.fontMetrics.bottom
                val textY = top + bgHeight / 2f + textH - 10 //向上偏移10
                bgRect.set(left, top, left + bgWidth, top + bgHeight)
                c.drawBitmap(tipsBg, null, bgRect, tipBgPaint)
                c.drawText(tips, left + bgWidth / 2f - rect.width() / 2, textY, textPaint)
            }

            // Only first-column positions pass, so each row gets one line spanning the list width
            // minus padding.
            if (adapterPos % spanCount == 0) {
                val startX = parent.paddingStart.toFloat() + dividerPadding
                val endX = parent.width.toFloat() - parent.paddingEnd - dividerPadding
                c.drawLine(startX, child.bottom.toFloat(), endX, child.bottom.toFloat(), dividerPaint)
            }
        }
    }

}
