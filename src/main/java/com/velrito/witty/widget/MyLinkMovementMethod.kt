/*
 * Link movement method, shared as one lazily created instance, that maps touch points to clickable
 * spans in a text view's buffer. On press it tints and selects the span's range and stops the
 * parent intercepting the gesture. On release it fires the span's click, then drops the tint and
 * selection, while cancel only clears them. Every path returns false, so the touch is never
 * reported as consumed.
 */
package com.velrito.witty.widget

import android.graphics.Color
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrito.witty.R

class MyLinkMovementMethod private constructor() : LinkMovementMethod() {
    companion object {
        /**
         * The private holder object is created on first access, and the JVM's class initialization
         * builds that single instance once.
         */
        val INSTANCE: MyLinkMovementMethod = Singleton.value
    }

    open override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        if (event == null) return false
        var action =event.getAction()
        when (action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> {
                val x = event.getX()
                val y = event.getY()
                val paddingLeft = widget?.totalPaddingLeft ?: 0
                val paddingTop = widget?.totalPaddingTop ?: 0
                // Converts the touch point to layout coordinates, e.g. x 50 with left padding 10
                // and scroll 0 gives 40.
                val fx = (x - paddingLeft + (widget?.scrollX ?: 0))
                val fy = (y - paddingTop + (widget?.scrollY ?: 0))
                val layout = widget?.layout
                val line = layout?.getLineForVertical(fy.toInt()) ?: 0
                // A missing widget or layout falls back to line and offset 0, so a span at the
                // very start of the text can still match.
                val off = layout?.getOffsetForHorizontal(line, fx) ?: 0
                val strings = buffer?.getSpans(off, off, ClickableSpan::class.java)
                if (buffer != null && strings?.isNotEmpty() == true) {
                    when(action) {
                        MotionEvent.ACTION_DOWN -> {
                            val color = widget?.context?.let { ContextCompat.getColor(it, R.color.translucent) }
                            // Only the first span at the offset is tinted, and removeHighlight
                            // later finds this tint by the same range and colour.
                            buffer.setSpan(BackgroundColorSpan(color ?: Color.GRAY), buffer.getSpanStart(strings[0]), buffer.getSpanEnd(strings[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            Selection.setSelection(buffer, buffer.getSpanStart(strings[0]), buffer.getSpanEnd(strings[0]))
                            // Keeps an enclosing container, such as a scrolling parent, from
                            // taking over the gesture while the link is pressed.
                            widget?.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        MotionEvent.ACTION_MOVE -> {}
                        MotionEvent.ACTION_UP -> {
                            widget?.let { strings[0].onClick(it) }
                            // Removes the press highlight from the same range.
                            removeHighlight(widget, buffer, strings[0])
                            Selection.removeSelection(buffer)
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            removeHighlight(widget, buffer, strings[0])
                            Selection.removeSelection(buffer)
                        }
                        else -> {
                            Selection.removeSelection(buffer)
                        }
                    }
                    return false
                }
            }
        }
        return false
    }

    private fun removeHighlight(widget: TextView?, buffer: Spannable, span: ClickableSpan) {
        // Must resolve the same colour as the press code, or the filter matches nothing and the
        // tint stays on the text.
        val color = widget?.context?.let { ContextCompat.getColor(it, R.color.translucent) } ?: Color.GRAY
        val start = buffer.getSpanStart(span)
        val end = buffer.getSpanEnd(span)
        buffer.getSpans(start, end, BackgroundColorSpan::class.java)
            .filter { buffer.getSpanStart(it) == start && buffer.getSpanEnd(it) == end && it.backgroundColor == color }
            .forEach { buffer.removeSpan(it) }
    }

    private object Singleton {
        val value = MyLinkMovementMethod()
    }
}
