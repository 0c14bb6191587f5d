/*
 * Stand-in for the filter half of the native library magicgl: a pass-through filter (the camera's texture
 * is handed on unchanged) that keeps the beauty levels it is given.
 */
package com.velrito.glfly;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.velrito.glfly.FlySurfaceFilter", isInAndroidSdk = false)
public class ShadowFlySurfaceFilter {
    private static final AtomicLong IDS = new AtomicLong();
    private final Map<Integer, Float> levels = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeFilterCreate(int flag) {
        return IDS.incrementAndGet();
    }

    @Implementation
    protected long nativeFilterPerform(long handle, int oesId, int w, int h, int rotate) {
        return oesId == 0 ? handle : oesId;
    }

    @Implementation
    protected void nativeSetFlyLevel(long handle, int flag, float value) {
        levels.put(flag, value);
    }

    @Implementation
    protected float nativeGetFlyLevel(long handle, int flag) {
        Float level = levels.get(flag);
        return level == null ? 0f : level;
    }
}
