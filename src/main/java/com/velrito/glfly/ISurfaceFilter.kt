package com.velrito.glfly

import android.os.Handler
import android.view.Surface
import java.util.concurrent.ExecutionException

/**
 * In FlySurfaceFilter, registerSurface needs initialize() first and a handler whose looper no
 * other output uses. Registering the same surface twice only logs an error.
 */
interface ISurfaceFilter {

    /**
     * register surface to receive texture
     */
    fun registerSurface(surface: Surface, handler: Handler, runnable: Runnable? = null)

    /**
     * unregister surface, the surface who will not receive texture
     */
    fun unregisterSurface(surface: Surface)

    /**
     * when surface changed, you should notify it know
     */
    fun onSurfaceChanged(surface: Surface, width: Int, height: Int)

    /**
     * create a input surface to receive original frame texture
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun createInputSurface(): Surface
}
