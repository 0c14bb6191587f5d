/*
 * Owns a native EGL context and window surface bound to one Handler's thread, and draws textures
 * onto that surface. initialize must come before drawing: it posts context creation to the handler
 * and blocks until it finishes, so calling it on that handler's own thread would deadlock. draw,
 * presentTime and release run their native calls on the handler thread. release frees the surface
 * before the context.
 */
package com.velrito.glfly

import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

internal open class FlySurface(val handler: Handler, val surface: Surface?, private val runnable: Runnable? = null) {

    var eglContext = 0L
    var eglSurface = 0L

    private external fun nativeCreateEglContext(handler: Long, eglContext: Long): Long

    private external fun nativeCreateEglSurface(handler: Long, surface: Surface?): Long

    private external fun nativeDestroyEglContext(eglContext: Long)

    private external fun nativeDestroyEglSurface(eglSurface: Long)

    private external fun nativeMakeCurrent(handler: Long, eglContext: Long, eglSurface: Long, useOffscreenSurface: Boolean): Boolean

    private external fun nativeDrawOnSurface(handler: Long, texture: Long, turnover: Boolean, rotation: Int, surface: Long = eglSurface)

    private external fun nativeSurfacePresentTime(eglSurface: Long, timestamp: Long)

    private external fun nativeOnSurfaceChanged(eglSurface: Long, width: Int, height: Int)

    /**
     * Returns false when either native handle comes back 0. A context created before a failed
     * surface stays set until releaseInternal frees it.
     */
    private fun init(handler: Long, eglShareContext: Long, useOffscreenSurface: Boolean): Boolean {
        eglContext = nativeCreateEglContext(handler, eglShareContext)

        if (eglContext == 0L) {
            return false
        }

        eglSurface = nativeCreateEglSurface(handler, surface)

        return if (eglSurface == 0L) {
            false
        } else {
            nativeMakeCurrent(handler, eglContext, eglSurface, useOffscreenSurface)
        }
    }

    internal fun initialize(handler: Long, useOffscreenSurface: Boolean, eglShareContext: Long = 0L): Boolean {

        val futureTask = FutureTask<Boolean> {
            init(handler, eglShareContext, useOffscreenSurface)
        }
        this.handler.post(futureTask)

        return futureTask.get()
    }

    internal fun onSurfaceChanged(width: Int, height: Int) {
        nativeOnSurfaceChanged(eglSurface, width, height)
    }

    /**
     * Zeroing each handle after destroying it makes repeated releases do nothing.
     */
    open fun releaseInternal() {
        if (eglSurface != 0L) {
            nativeDestroyEglSurface(eglSurface)
            eglSurface = 0L
        }
        if (eglContext != 0L) {
            nativeDestroyEglContext(eglContext)
            eglContext = 0L
        }
    }

    internal fun release() {
        if (Looper.myLooper() == handler.looper) {
            releaseInternal()
        } else {
            // Drops queued draws and present-time posts so none run after the handles are freed.
            handler.removeCallbacksAndMessages(null)
            val futureTask = FutureTask(Callable {
                releaseInternal()
            })
            handler.post(futureTask)
            futureTask.get()
        }
    }

    internal fun draw(graphic: Long, texture: Long, turnover: Boolean, rotation: Int) {
        // Off the handler thread the draw is queued and this returns without waiting. The runnable
        // always runs right after its draw.
        if (Looper.myLooper() != handler.looper) {
            handler.post {
                nativeDrawOnSurface(graphic, texture, turnover, rotation)
                runnable?.run()
            }
        } else {
            nativeDrawOnSurface(graphic, texture, turnover, rotation)
            runnable?.run()
        }
    }

    internal fun presentTime(timeStamp: Long) {
        // Posts even on the handler thread, so it runs after draws already queued, and reads
        // eglSurface only when it runs.
        handler.post {
            nativeSurfacePresentTime(eglSurface, timeStamp)
        }
    }
}
