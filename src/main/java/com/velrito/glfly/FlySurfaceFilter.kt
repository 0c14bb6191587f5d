/*
 * Runs a native filter over frames from an input SurfaceTexture and draws the result into every
 * registered output surface, with the GL and frame work on one dedicated handler thread.
 * initialize builds the OES input surface on that thread and shares its EGL context with each
 * output surface added by registerSurface. createInputSurface returns a Surface whose
 * frame-available callback queues a task tagged with FRAME_TOKEN; each task latches the frame,
 * runs nativeFilterPerform and draws the returned texture into each FlySurface. The outputSurface
 * list is changed only from tasks on the handler thread. initialize must come before
 * registerSurface, createInputSurface and the water-mark setters, which throw otherwise.
 */
package com.velrito.glfly

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException

class FlySurfaceFilter(flag: Int=0) : ISurfaceFilter, IFilter, IBeautyFilter {

    companion object {
        private val TAG = this::class.java.simpleName
        // Marks the queued frame tasks, so unregisterSurface can drop them alone.
        private val FRAME_TOKEN = Any()
    }

    /**
     * Created and started on first use; every post goes to this one thread, so the GL calls and
     * native filter calls made from posted tasks run one at a time.
     */
    private val handler by lazy {
        val thread = HandlerThread("FlySurfaceThread")
        thread.start()
        Handler(thread.looper)
    }
    private var performSurface: OesSurface? = null
    private var outputSurface = ArrayList<FlySurface>()

    /**
     * Read by each frame task at draw time, so a change applies from the next frame.
     */
    private var turnover = false

    /**
     * Holds the native filter; 0 means none exists, and release resets it to 0 after destroying
     * it.
     */
    private var handle: Long = 0
    init {
        // The library must be loaded before nativeFilterCreate is called on the next line.
        System.loadLibrary("magicgl")
        handle = nativeFilterCreate(flag)
    }
    override fun execute(command: Runnable?) {
        command?.let { handler.post(it) }
    }

    override fun release() {
        // Posted, so tasks already queued, including pending frames, run before teardown.
        handler.post {
            outputSurface.forEach {
                it.release()
            }
            outputSurface.clear()
            performSurface?.release()
            if (handle != 0L) {
                nativeFilterDestroy(handle)
                handle = 0
            }
            // Inside the posted task this is the filter thread's looper, so quitting it ends the
            // HandlerThread and later posts are not run.
            Looper.myLooper()?.quit()
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun initialize(): Boolean {
        // The OES surface has no output surface of its own; its EGL context is later passed to
        // each registered surface.
        performSurface = OesSurface(handler, null, null)
        return performSurface!!.initialize(handle, true)
    }

    override fun isInitialized(): Boolean {
        return performSurface != null && handle != 0L
    }

    private fun checkInitialize() {
        if (!isInitialized()) {
            throw RuntimeException("you must call initialize() first")
        }
    }

    override fun registerSurface(surface: Surface, handler: Handler, runnable: Runnable?) {
        checkInitialize()

        outputSurface.forEach {
            // Each output surface needs its own looper: a second Handler on an already used looper
            // is rejected even if it is a different object.
            if (handler == it.handler || handler.looper == it.handler.looper) {
                throw RuntimeException("registerSurface \uff1ahandler had registered with other surface")
            }
        }
        if (outputSurface.find { it.surface == surface } == null) {
            val flySurface = FlySurface(handler, surface, runnable)
            // Initialized on the caller's thread, sharing the input surface's EGL context so it
            // can draw the filtered texture.
            if (!flySurface.initialize(handle, false, performSurface!!.eglContext)) {
                Log.e(TAG, "registerSurface: surface initialize failed")
                return
            } else {
                // Added from a task on the filter thread, so frame tasks queued before this one do
                // not draw to it.
                this.handler.post {
                    outputSurface.add(flySurface)
                }
            }
        } else {
            Log.e(TAG, "registerSurface: surface had registered")
            return
        }
    }

    override fun unregisterSurface(surface: Surface) {
        // Drops the queued frames before the blocking release below; pending surface additions
        // and settings still run.
        handler.removeCallbacksAndMessages(FRAME_TOKEN)
        // Blocks the caller until the surface is released on the filter thread; an exception
        // thrown there, such as from checkInitialize, comes back wrapped in an ExecutionException
        // from the FutureTask.
        handler.sync {
            checkInitialize()
            outputSurface.find { it.surface == surface }?.let {
                it.release()
                outputSurface.remove(it)
            } ?: kotlin.run {
                Log.e(TAG, "unregisterSurface: do not find the surface")
            }
        }
    }

    override fun onSurfaceChanged(surface: Surface, width: Int, height: Int) {
        // The lookup runs on the filter thread, after any earlier queued add for the same surface.
        handler.post {
            outputSurface.find { it.surface == surface }?.onSurfaceChanged(width, height) ?: kotlin.run {
                Log.e(TAG, "onSurfaceChanged: do not find the surface")
            }
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun createInputSurface(): Surface {
        checkInitialize()

        return Surface(performSurface?.createSurfaceTexture { surfaceTexture, oesId, w, h, r ->
            handler.postAtTime({
                if (isInitialized()) {
                    // Latches the newest frame into the OES texture, which was generated on this
                    // same thread.
                    surfaceTexture.updateTexImage()
                    val texture = nativeFilterPerform(handle, oesId, w, h, r)
                    // A result of 0 from the native filter means no output texture, so the frame
                    // is skipped.
                    if (texture != 0L) {
                        outputSurface.forEach {
                            it.draw(handle, texture, turnover, 0)
                        }
                    }
                } else {
                    Log.e(TAG, "createInputSurface: initialize is not valid")
                }
            }, FRAME_TOKEN, SystemClock.uptimeMillis())
        })
    }

    fun setTransformationInfo(width: Int, height: Int, rotation: Int) {
        // The width, height and rotation stored here are passed to every later frame callback.
        performSurface?.setTransformationInfo(width, height, rotation)
    }

    fun enableTurnover(enable: Boolean) {
        this.turnover = enable
    }

    fun surfacePresentTime(surface: Surface, time: Long) {
        // Searches outputSurface on the caller's thread rather than through the handler.
        outputSurface.find { it.surface == surface }?.presentTime(time) ?: kotlin.run {
            Log.e(TAG, "surfacePresentTime: do not find the surface")
        }
    }

    fun setWaterMark(bitmap: Bitmap) {
        val w = bitmap.width
        val h = bitmap.height
        // Four bytes per pixel, so a 100x50 bitmap needs a 20000-byte direct buffer.
        val bp = ByteBuffer.allocateDirect(w * h * 4)
        bitmap.copyPixelsToBuffer(bp)
        setWaterMark(bp, w, h)
    }

    fun setWaterMark(data: ByteBuffer, width: Int, height: Int) {
        checkInitialize()
        // The task keeps a reference to data and hands it to native code only when it runs on the
        // filter thread.
        handler.post {
            nativeSetWaterMark(handle, data, width, height)
        }
    }

    fun setWaterMarkCenterPoint(x: Float, y: Float) {
        checkInitialize()
        handler.post {
            nativeSetWaterMarkCenterPoint(handle, x, y)
        }
    }

    fun setWaterMarkWidthPercent(widthPercent: Float) {
        checkInitialize()
        handler.post {
            nativeSetWaterMarkWidthPercent(handle, widthPercent)
        }
    }

    fun setWaterMarkHeightPercent(heightPercent: Float) {
        checkInitialize()
        handler.post {
            nativeSetWaterMarkHeightPercent(handle, heightPercent)
        }
    }

    /**
     * Unlike the water-mark setters, these four calls go straight to native code on the caller's
     * thread.
     */
    override fun setFacePoint(points: FloatArray) {
        nativeSetFacePoint(handle, points)
    }

    override fun setFlyLevel(param: FlyParam, level: Float) {
        // The enum's param int is passed to native code as the flag.
        nativeSetFlyLevel(handle, param.param, level)
    }

    override fun getFlyLevel(param: FlyParam): Float {
        return nativeGetFlyLevel(handle, param.param)
    }

    override fun enableBeauty(enable: Boolean) {
        nativeEnableBeauty(handle, enable)
    }

    override fun enableWaterMark(enable: Boolean) {
        handler.post {
            nativeEnableWaterMark(handle, enable)
        }
    }

    /**
     * Each native call takes the handle from nativeFilterCreate as its first argument.
     */
    private external fun nativeFilterCreate(flag: Int): Long
    private external fun nativeFilterDestroy(handle: Long)
    private external fun nativeSetFacePoint(handle: Long, points: FloatArray)
    private external fun nativeSetFlyLevel(handle: Long, flag: Int, value: Float)
    private external fun nativeGetFlyLevel(handle: Long, flag: Int): Float
    private external fun nativeSetWaterMark(handle: Long, byteBuffer: ByteBuffer, w: Int, h: Int)
    private external fun nativeSetWaterMarkCenterPoint(handle: Long, x: Float, y: Float)
    private external fun nativeSetWaterMarkWidthPercent(handle: Long, widthPercent: Float)
    private external fun nativeSetWaterMarkHeightPercent(handle: Long, heightPercent: Float)
    private external fun nativeEnableBeauty(handle: Long, enable: Boolean)
    private external fun nativeEnableWaterMark(handle: Long, enable: Boolean)
    /**
     * Returns the output texture id as a Long, or 0 when there is nothing to draw.
     */
    private external fun nativeFilterPerform(handle: Long, oesId: Int, w: Int, h: Int, rotate: Int): Long

}
