/*
 * Stand-in for a Surface made from a SurfaceTexture under Robolectric's native graphics (the start command's host):
 * there is no GPU buffer queue here, so such a surface gets a handle of its own that stays valid until it is released,
 * and keeps its SurfaceTexture for the camera stand-in to hand frames to, as Robolectric's legacy surface does.
 * Every other surface is Robolectric's native one.
 */
package com.velrito.stub.device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Surface.class, shadowPicker = TextureSurface.Picker.class, isInAndroidSdk = false)
public class TextureSurface extends ShadowNativeSurface {
    private static final Map<Long, SurfaceTexture> TEXTURES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();
    @RealObject private Surface surface;

    /** The SurfaceTexture behind a surface, in either graphics mode; null for any other surface. */
    public static SurfaceTexture textureOf(Surface surface) {
        Object shadow = Shadow.extract(surface);
        if (shadow instanceof ShadowSurface) return ((ShadowSurface) shadow).getSurfaceTexture();
        Long handle = ReflectionHelpers.getField(surface, "mNativeObject");
        return TEXTURES.get(handle);
    }

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long handle = NEXT.decrementAndGet(); // below zero: never a native pointer
        TEXTURES.put(handle, texture);
        return handle;
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return handle < 0 ? TEXTURES.containsKey(handle) : ShadowNativeSurface.nativeIsValid(handle);
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        if (handle < 0) TEXTURES.remove(handle);
        else ShadowNativeSurface.nativeRelease(handle);
    }

    @Implementation
    protected static boolean nativeIsConsumerRunningBehind(long handle) {
        return handle >= 0 && ShadowNativeSurface.nativeIsConsumerRunningBehind(handle);
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        long handle = ReflectionHelpers.<Long>getField(surface, "mNativeObject");
        if (handle < 0) TEXTURES.remove(handle);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, TextureSurface.class);
        }
    }
}
