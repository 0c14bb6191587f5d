/*
 * Extends FlySurface with a GL texture source for incoming frames. createSurfaceTexture generates
 * the texture on the handler thread, waits for it, wraps it in a SurfaceTexture and forwards each
 * frame-available event with the texture id and the stored size and rotation.
 * setTransformationInfo updates those stored values and the producer buffer size, and
 * releaseInternal deletes the texture before the base teardown.
 */
package com.velrito.glfly

import android.graphics.SurfaceTexture
import android.opengl.GLES31
import android.os.Handler
import android.view.Surface
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal class OesSurface(handler: Handler, surface: Surface?, runnable: Runnable? = null) : FlySurface(handler, surface,runnable) {
    private var oesId: Int = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var textureWidth = 0
    private var textureHeight = 0
    private var textureRotation = 0

    override fun releaseInternal() {
        destroyOes()
        super.releaseInternal()
    }

    private fun destroyOes() {
        if (oesId != 0) {
            GLES31.glDeleteTextures(1, intArrayOf(oesId), 0)
        }
    }

    private fun createOes(): Int {
        val ids = IntArray(1)
        GLES31.glGenTextures(1, ids, 0)
        return ids[0]
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun createSurfaceTexture(onFrameAvailable: (SurfaceTexture, Int, Int, Int, Int) -> Unit): SurfaceTexture {
        // Runs on the handler thread, where the GL context is used; get blocks the caller until
        // the id exists.
        val runNativeTask = FutureTask<Int> {
            destroyOes()
            oesId = createOes()
            return@FutureTask oesId
        }
        handler.post(runNativeTask)
        val id = runNativeTask.get()

        surfaceTexture = SurfaceTexture(id)
        surfaceTexture?.setOnFrameAvailableListener {
            // The fields are read when each frame arrives, so later setTransformationInfo values
            // apply.
            onFrameAvailable(it, oesId, textureWidth, textureHeight, textureRotation)
        }
        return surfaceTexture!!
    }

    fun setTransformationInfo(width: Int, height: Int, rotation: Int) {
        textureWidth=width
        textureHeight=height
        textureRotation=rotation
        surfaceTexture?.setDefaultBufferSize(width, height)
    }
}
