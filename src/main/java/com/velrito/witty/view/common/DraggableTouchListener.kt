/*
 * Lets a view be dragged around its parent by touch, and snaps it back to the parent's right edge
 * when the finger lifts or the gesture is cancelled. Movement starts only after the finger has
 * gone further than the system touch slop from the down point. After that, the view follows each
 * move step. The listener returns dragging, so a tap still reaches the view's own touch handling,
 * while events after a drag begins are consumed here.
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

class DraggableTouchListener(context: Context) : View.OnTouchListener {

    /**
     * The distance in pixels the finger must move before a drag begins.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var lastX = 0f
    private var lastY = 0f

    private var downX = 0f
    private var downY = 0f

    private var dragging = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                lastX = event.rawX
                lastY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - downX
                val deltaY = event.rawY - downY
                // The slop is measured from the down point, but the move uses the last point, so
                // the view does not jump. With a slop of 8 and a down at x 100, a move to 105 does
                // nothing, and a move to 110 then shifts the view by 5.
                if (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop) {
                    dragging = true
                    val parent = (v.parent as ViewGroup)
                    val newX = v.x + event.rawX - lastX
                    val newY = v.y + event.rawY - lastY
                    v.x = newX
                    // Y is kept between 0 and the parent height minus the view height, but X is
                    // not limited. With a parent of 1000 and a view of 200, a new Y of 900 becomes
                    // 800.
                    v.y = min((parent.height - v.height).toFloat(), max(0f, newY))
                    // Keeps the parent from taking over the gesture once dragging has started.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Snaps the view back to the right edge of its parent.
                val parent = (v.parent as ViewGroup)
                // Only X is animated, over 200 ms. dragging stays set until the next down.
                v.animate()
                    .x(parent.width - v.width.toFloat())
                    .setDuration(200)
            }
        }
        return dragging
    }
}
