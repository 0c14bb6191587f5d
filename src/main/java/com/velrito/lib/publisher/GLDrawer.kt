/*
 * Creates an EGL display, window surface and OpenGL ES 3 context on nativeWindow, then clears and
 * presents that surface. init must run first, on the thread that will call draw, since
 * eglMakeCurrent binds the context to the calling thread; each failed step throws. draw fills the
 * viewport with white at zero alpha and swaps buffers. release unbinds and destroys the context
 * and surface, terminates the display and resets the handles.
 */
package com.velrito.lib.publisher

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.view.Surface

class GLDrawer(private val width: Int, val height: Int, private val nativeWindow: Surface) {

    /**
     * Handles start at the EGL "no" values and return to them in release.
     */
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var surface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT

    companion object {
        private const val TAG = "GLDrawer"
    }


    fun init() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("can not get default display")
        }
        // eglInitialize writes the major version into index 0 and the minor into index 1.
        val versions = intArrayOf(0, 0)

        if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            throw RuntimeException("can not init  display:")
        }
        val numConfig = intArrayOf(0)
        // Asks for configs renderable with OpenGL ES 3, 8 bits per RGBA channel and usable for a
        // window surface; EGL_NONE ends the list.
        val attribList = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
        )
        // Room for one config, so numConfig comes back as 0 or 1.
        val configs: Array<EGLConfig?> = arrayOfNulls(1)
        EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.size, numConfig, 0)
        if (numConfig[0] <= 0 || configs[0] == null) {
            throw IllegalArgumentException("No configs match configSpec")
        }
        // Rechecks the single match for exactly 8 bits per channel, since eglChooseConfig may
        // return larger sizes.
        val eglConfig = chooseConfig(display!!, configs)
        val surfaceAttr = intArrayOf(EGL14.EGL_NONE)
        surface = EGL14.eglCreateWindowSurface(display, eglConfig, nativeWindow, surfaceAttr, 0)
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("fail to create window:" + EGL14.eglGetError())
        }
        val shareContext = EGL14.EGL_NO_CONTEXT

        // Client version 3 matches the ES3 renderable bit requested above.
        val attrib_list = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
        context = EGL14.eglCreateContext(display, eglConfig, shareContext, attrib_list, 0)
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw RuntimeException("fail to create egl context:" + EGL14.eglGetError())
        }
        EGL14.eglBindAPI(EGL14.EGL_OPENGL_ES_API)
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw RuntimeException("fail to call eglMakeCurrent:" + EGL14.eglGetError())
        }
    }

    /**
     * Returns the first config whose four channel sizes all read 8, else null.
     */
    private fun chooseConfig(display: EGLDisplay, configs: Array<EGLConfig?>): EGLConfig? {
        for (config in configs) {
            val r = findConfigAttribute(display, config!!, EGL14.EGL_RED_SIZE, 0)
            val g = findConfigAttribute(display, config, EGL14.EGL_GREEN_SIZE, 0)
            val b = findConfigAttribute(display, config, EGL14.EGL_BLUE_SIZE, 0)
            val a = findConfigAttribute(display, config, EGL14.EGL_ALPHA_SIZE, 0)
            if (r == 8 && g == 8 && b == 8 && a == 8) {
                return config
            }

        }

        return null
    }


    /**
     * A failed query returns defaultValue, 0 here, which never matches 8.
     */
    private fun findConfigAttribute(display: EGLDisplay, config: EGLConfig, attribute: Int, defaultValue: Int): Int {
        val value = IntArray(1)
        return if (EGL14.eglGetConfigAttrib(display, config, attribute, value, 0)) {
            value[0]
        } else defaultValue
    }

    fun draw() {
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(1f, 1f, 1f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // present it
        EGL14.eglSwapBuffers(display, surface)
    }

    fun release() {
        // Unbinds context and surface from this thread before destroying them.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglTerminate(display)

        display = EGL14.EGL_NO_DISPLAY
        surface = EGL14.EGL_NO_SURFACE
        context = EGL14.EGL_NO_CONTEXT
    }
}
