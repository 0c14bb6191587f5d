/*
 * Stand-in for the phone's cameras: a back ("0") and a front camera ("1"), each 1280x720, 640x480, 320x240, in the
 * CameraManager (Robolectric's), and a capture session (a shadow over Robolectric's) that, while a repeating
 * request runs, hands a frame ten times a second to each surface the request targets (as the sensor fills the
 * preview's SurfaceTexture). A camera has no picture to give here: the frames carry no pixels.
 */
package com.velrito.stub.device;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Adds two cameras to Robolectric's CameraManager. It replaces the capture session's repeating
 * request with a daemon timer that, every 100 ms, posts a frame-available event to the
 * SurfaceTexture behind each target surface, found through the hidden CaptureRequest.getTargets. A
 * new repeating request or close() cancels the previous timer.
 */
@Implements(CameraCaptureSessionImpl.class)
public class Camera extends ShadowCameraCaptureSessionImpl {
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-sensor");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> repeating;

    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Shadows.shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        Shadows.shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(10, 30)});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
            map.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size)
                    .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /**
     * Unlike a real capture session, no capture callback is ever called and the handler is
     * ignored. It always returns 1 instead of a fresh capture sequence id.
     */
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stop();
        Collection<Surface> targets = targets(request);
        repeating = SENSOR.scheduleAtFixedRate(() -> {
            for (Surface surface : targets) frameTo(surface);
        }, 100, 100, TimeUnit.MILLISECONDS);
        return 1;
    }

    @Implementation
    @Override
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return setRepeatingRequest(request, callback, null);
    }

    @Implementation
    @Override
    protected void close() {
        stop();
        super.close();
    }

    private void stop() {
        if (repeating != null) repeating.cancel(false);
        repeating = null;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Surface> targets(CaptureRequest request) {
        try {
            Method m = CaptureRequest.class.getDeclaredMethod("getTargets");
            m.setAccessible(true);
            return (Collection<Surface>) m.invoke(request);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A frame reaches the SurfaceTexture behind the surface, as the producer's queueBuffer does. */
    public static void frameTo(Surface surface) {
        if (surface == null || !surface.isValid()) return;
        SurfaceTexture texture = TextureSurface.textureOf(surface);
        if (texture == null) return;
        try {
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(texture));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
