// Stand-in for org.webrtc.JavaI420Buffer (io.github.webrtc-sdk, served only with Android-only native code):
// I420 pixels held in Java byte buffers.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer y;
    private final ByteBuffer u;
    private final ByteBuffer v;

    private JavaI420Buffer(int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v) {
        this.width = width;
        this.height = height;
        this.y = y;
        this.u = u;
        this.v = v;
    }

    /** A black frame of the given size (Y 16, U and V 128). */
    public static JavaI420Buffer allocate(int width, int height) {
        // WebRTC's allocate leaves the pixels unset and slices all three planes from one native
        // buffer, whereas this stub fills them black in three separate buffers.
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(cw * ch);
        ByteBuffer v = ByteBuffer.allocateDirect(cw * ch);
        for (int i = 0; i < width * height; i++) y.put(i, (byte) 16);
        for (int i = 0; i < cw * ch; i++) {
            u.put(i, (byte) 128);
            v.put(i, (byte) 128);
        }
        return new JavaI420Buffer(width, height, y, u, v);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    @Override public ByteBuffer getDataY() { return y; }
    @Override public ByteBuffer getDataU() { return u; }
    @Override public ByteBuffer getDataV() { return v; }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }
}
