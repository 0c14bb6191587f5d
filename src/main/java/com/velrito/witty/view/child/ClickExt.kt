/*
 * Wraps clicks with a 300 ms debounce and a 95% press-down scale.
 */
package com.velrito.witty.view.child

import android.view.View
import com.velrito.witty.common.util.L

const val clickInterval = 300L

fun View.click(listener: (View) -> Unit) {
    // These live in the closure, so each call to click keeps its own timing and saved scale.
    var lastTime = 0L
    var viewScaleX = 0f
    var viewScaleY = 0f
    setOnClickListener {
        val curTime = System.currentTimeMillis()
        if (curTime - lastTime > clickInterval) {
            lastTime = curTime
            listener(this)
        } else {
            L.d("ClickExt", "View.click->点击过快,取消触发")
        }
    }
    setOnTouchListener { v, event ->
        if (event.action == 0) {
            viewScaleX = v.scaleX
            viewScaleY = v.scaleY
            v.scaleX = 0.95f
            v.scaleY = 0.95f
        } else if (event.action == 1) {
            v.scaleX = viewScaleX
            v.scaleY = viewScaleY
        } else if (event.action == 3) {
            v.scaleX = viewScaleX
            v.scaleY = viewScaleY
        }
        false
    }
}
