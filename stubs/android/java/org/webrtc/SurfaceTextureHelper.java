// Stand-in for org.webrtc.SurfaceTextureHelper (io.github.webrtc-sdk, served only with Android-only native code).
// Each frame that reaches the SurfaceTexture is handed to the listening sink as a frame of the texture's size;
// without GL its pixels cannot be read back, so the frame is black.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private volatile VideoSink listener;
    private int width = 1;
    private int height = 1;

    private SurfaceTextureHelper() {
        surfaceTexture.setOnFrameAvailableListener(texture -> {
            VideoSink sink = listener;
            if (sink != null) sink.onFrame(new VideoFrame(JavaI420Buffer.allocate(width, height), 0, System.nanoTime()));
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        width = textureWidth;
        height = textureHeight;
        surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public void startListening(VideoSink listener) {
        this.listener = listener;
    }

    public void stopListening() {
        listener = null;
    }

    public void dispose() {
        listener = null;
        surfaceTexture.release();
    }
}
