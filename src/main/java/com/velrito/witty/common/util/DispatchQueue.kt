package com.velrito.witty.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * A named serial queue on its own thread; [main] posts to the main thread, [global] is a shared background queue.
 */
class DispatchQueue(name: String) {

    companion object {
        val main = Handler(Looper.getMainLooper())

        val global by lazy { DispatchQueue("DispatchQueue/global") }
    }

    private val handler = Handler(HandlerThread(name).apply { start() }.looper)

    fun postRunnable(runnable: Runnable) = postRunnable(runnable, 0)

    fun postRunnable(runnable: Runnable, delay: Long) {
        handler.postDelayed(runnable, delay)
    }

    fun cancelRunnable(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    fun cleanupQueue() {
        handler.removeCallbacksAndMessages(null)
    }
}
