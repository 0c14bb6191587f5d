/*
 * Lets a view be dragged vertically inside its parent and slides it to the parent's right edge on
 * every release or cancel. Movement begins only after the finger passes the system touch slop, and
 * the returned flag leaves shorter gestures to the view's own handling.
 */
package com.velrito.witty.view.common

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class YDraggableTouchListener(context: Context) : View.OnTouchListener {
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var dragging = false
    private var downY = 0f
    private var lastY = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.rawY
                lastY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once past the slop, the view moves by the change since the previous event rather
                // than since the press, so it never jumps by the slop distance. The result is kept
                // between 0 and parent height minus view height; with a parent of 1000, a view of
                // 200 at y 750, and a step of 100, y becomes min(800, 850) = 800.
                if (abs(event.rawY - downY) > touchSlop) {
                    dragging = true
                    val parent = view.parent as ViewGroup
                    view.y = min(
                        (parent.height - view.height).toFloat(),
                        max(0f, view.y + event.rawY - lastY)
                    )
                    // Keeps a scrolling parent from intercepting the rest of the drag.
                    view.parent.requestDisallowInterceptTouchEvent(true)
                }
                lastY = event.rawY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // snap the view to the right edge of its parent
                val parent = view.parent as ViewGroup
                view.animate().x((parent.width - view.width).toFloat()).setDuration(200)
            }
        }
        return dragging
    }

}
