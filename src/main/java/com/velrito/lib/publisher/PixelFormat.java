package com.velrito.lib.publisher;

/**
 * Video input pixel formats; code is the value the native publisher takes (FFmpeg's numbering,
 * with the MediaCodec input surface as a format of its own).
 */
public enum PixelFormat {
    PIX_FMT_NONE(-1),
    PIX_FMT_YUV420P(0),
    PIX_FMT_NV12(23),
    PIX_FMT_MEDIA_CODEC_SURFACE(1000);

    public final int code;

    PixelFormat(int code) {
        this.code = code;
    }
}
