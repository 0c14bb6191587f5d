// Stand-in for org.webrtc.SurfaceViewRenderer (io.github.webrtc-sdk, served only with Android-only native code).
// Without EGL it draws the last frame in software: I420 turned into a bitmap, scaled and mirrored as set.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceView;
import java.nio.ByteBuffer;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean released = true;
    private volatile Bitmap bitmap;
    private int rotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * The shared EGL context is ignored in this stub, unlike the library, whose init creates an
     * EGL renderer that draws on its own thread.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        released = false;
    }

    public void release() {
        released = true;
        bitmap = null;
        postInvalidate();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        postInvalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    /**
     * Empty in this stub, unlike the library, which sets a fixed surface size for the frame so
     * that the hardware scaler does the scaling.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (released || frame == null) return;
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        if (i420 == null) return;
        Bitmap old = bitmap;
        bitmap = toBitmap(i420);
        rotation = frame.getRotation();
        if (events != null) {
            if (old == null) events.onFirstFrameRendered();
            if (old == null || old.getWidth() != i420.getWidth() || old.getHeight() != i420.getHeight())
                events.onFrameResolutionChanged(i420.getWidth(), i420.getHeight(), rotation);
        }
        postInvalidate();
    }

    private static Bitmap toBitmap(VideoFrame.I420Buffer b) {
        int w = b.getWidth(), h = b.getHeight();
        ByteBuffer y = b.getDataY(), u = b.getDataU(), v = b.getDataV();
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int yy = (y.get(row * b.getStrideY() + col) & 0xff) - 16;
                int uu = (u.get(row / 2 * b.getStrideU() + col / 2) & 0xff) - 128;
                int vv = (v.get(row / 2 * b.getStrideV() + col / 2) & 0xff) - 128;
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int bl = clamp((298 * yy + 516 * uu + 128) >> 8);
                argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | bl;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = bitmap;
        if (frame == null || getWidth() == 0 || getHeight() == 0) return;
        boolean turned = rotation % 180 != 0;
        float fw = turned ? frame.getHeight() : frame.getWidth(), fh = turned ? frame.getWidth() : frame.getHeight();
        float sx = getWidth() / fw, sy = getHeight() / fh;
        // SCALE_ASPECT_BALANCED is drawn like SCALE_ASPECT_FIT in this stub, unlike the library,
        // which crops part of the way between fit and fill.
        float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ? Math.max(sx, sy) : Math.min(sx, sy);
        Matrix m = new Matrix();
        m.postTranslate(-frame.getWidth() / 2f, -frame.getHeight() / 2f);
        m.postRotate(rotation);
        m.postScale(mirror ? -scale : scale, scale);
        m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(frame, m, null);
    }
}
