/*
 * Turns a view's touches into a click or a repeating long-press callback. ACTION_DOWN schedules
 * longPressRunnable after 500 ms. If it runs, a timer calls onLongClick on the main thread every
 * 500 ms. The timer stops when onLongClick returns true, on ACTION_UP, or on ACTION_CANCEL.
 */
package com.velrito.witty.view.common

import android.view.MotionEvent
import android.view.View

import com.velrito.witty.common.ext.runGlobalMain

import java.util.Timer

import kotlin.concurrent.timer

/**
 * 长按监听器
 */
class LongClickTouchListener(
    private val onClick: (() -> Unit)? = null,
    private val onLongClick: (() -> Boolean)? = null
) :
    View.OnTouchListener {

    private var isLongPress = false
    private var downTimeMillis = 0L

    companion object {
        //默认长按事件500毫秒
        private const val DEFAULT_LONG_PRESS_TIMEOUT: Long = 500L

        //默认事件触发间隔500毫秒
        private const val DEFAULT_TRIGGER_INTERVAL: Long = 500L

        private val TAG = LongClickTouchListener::class.java.simpleName
    }

    private var timer: Timer? = null
    private val longPressRunnable = Runnable {
        isLongPress = true
        // The timer thread only posts to the main thread. onLongClick runs there, and the timer is
        // cancelled once it returns true.
        timer = timer(period = DEFAULT_TRIGGER_INTERVAL) {
            runGlobalMain {
                if (onLongClick?.invoke() == true) {
                    timer?.cancel()
                    timer = null
                }
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isLongPress = false
                downTimeMillis = System.currentTimeMillis()
                v?.postDelayed(longPressRunnable, DEFAULT_LONG_PRESS_TIMEOUT)
            }
            MotionEvent.ACTION_UP -> {
                v?.removeCallbacks(longPressRunnable)
                // A release before 500 ms finds isLongPress false and calls onClick. A later
                // release stops the repeating timer instead.
                if (isLongPress) {
                    timer?.cancel()
                    timer = null
                } else {
                    onClick?.invoke()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                v?.removeCallbacks(longPressRunnable)
                timer?.cancel()
                timer = null
            }
        }
        // Returning true consumes every event, so the view's own onTouchEvent click handling never
        // runs.
        return true
    }
}
