/*
 * Declares static native entry points for converting frames between planar and semi-planar YUV
 * layouts and RGBA or ARGB, all implemented in a native library that is loaded once when the class
 * initializes. Every method takes the frame width and height plus ByteBuffers and row strides, and
 * returns an int computed natively.
 */
package com.velrito.yuv_convert;

import java.nio.ByteBuffer;

public class YUVConvert {
    static {
        // Runs once at class initialization, before any native method can be bound; if the library
        // cannot be found, loadLibrary throws UnsatisfiedLinkError and the class is unusable.
        System.loadLibrary("yuv_converter");
    }

    public static native int I420ToNV21Planar(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride, ByteBuffer dstY, ByteBuffer dstVU);
    public static native int I420ToNV12Planar(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride, ByteBuffer dstY, ByteBuffer dstUV);

    /**
     * Takes a single source buffer holding all planes, with a separate stride for each plane,
     * rather than one buffer per plane.
     */
    public static native int PackedI420ToNV21(int width, int height, ByteBuffer src, int srcYStride, int srcUStride, int srcVStride, ByteBuffer dst);
    public static native int NV21Format(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcVU, int srcVUStride, ByteBuffer dst);
    public static native int NV12Format(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcUV, int srcUVStride, ByteBuffer dst);

    /**
     * Parameter order differs from NV12Format: the chroma stride comes before the chroma buffer,
     * so callers must not reuse that call's argument order.
     */
    public static native int NV12FormatPlanar(int width, int height,  ByteBuffer srcY,  int srcYStride,  int srcUVStride, ByteBuffer srcUV, ByteBuffer dst);

    /**
     * The RGBA stride precedes the source buffer here, unlike the YUV sources, where each stride
     * follows its buffer.
     */
    public static native int RGBAToYUV420Planar(int width, int height, int srcRgbaStride, ByteBuffer src, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV);
    public static native int RGBAToNV12Planar(int width, int height, int srcRgbaStride, ByteBuffer src, ByteBuffer dstY, ByteBuffer dstUV);

    public static native int NV12ToARGB(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcUV, int srcUVStride, ByteBuffer dst);

    public static native int I420ToNV12(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,  ByteBuffer dst);
    public static native int NV12ToI420(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcUV, int srcUVStride,  ByteBuffer dst);
    public static native int I420ToNV21(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,  ByteBuffer dst);

    public static native int PackedNV12ToI420Planar(int width, int height, ByteBuffer src,  int srcYStride,  int srcUVStride,  ByteBuffer dstY,  ByteBuffer dstU,  ByteBuffer dstV);
    public static native int NV12ToI420Planar(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcUV, int srcUVStride, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV);

    public static native int NV21ToI420Planar(int width, int height, ByteBuffer srcY, int srcYStride, ByteBuffer srcVU, int srcVUStride, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV);
}
