/*
 * Stand-in for the GPU half of the native library magicgl (EGL contexts and surfaces): each surface it
 * is given becomes an EGL surface, and a draw of the filtered texture hands one frame on to the consumer of
 * that surface (its SurfaceTexture). There is no GPU here: the frame carries no pixels.
 */
package com.velrito.glfly;

import android.view.Surface;
import com.velrito.stub.device.Camera;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.velrito.glfly.FlySurface", isInAndroidSdk = false)
public class ShadowFlySurface {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Surface> SURFACES = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateEglContext(long handler, long eglContext) {
        return IDS.incrementAndGet();
    }

    @Implementation
    protected long nativeCreateEglSurface(long handler, Surface surface) {
        long id = IDS.incrementAndGet();
        if (surface != null) SURFACES.put(id, surface);
        return id;
    }

    @Implementation
    protected void nativeDestroyEglSurface(long eglSurface) {
        SURFACES.remove(eglSurface);
    }

    @Implementation
    protected boolean nativeMakeCurrent(long handler, long eglContext, long eglSurface, boolean useOffscreenSurface) {
        return true;
    }

    @Implementation
    protected void nativeDrawOnSurface(long handler, long texture, boolean turnover, int rotation, long surface) {
        Camera.frameTo(SURFACES.get(surface));
    }
}
