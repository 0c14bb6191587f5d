package com.velrito.lib.publisher.provider;

import android.view.Surface;

public class SurfaceProvider extends IProvider{
    private Surface surface = null;

    public SurfaceProvider(long nativeHandle, Surface surface) {
        super(nativeHandle);
        // Stored as given, with no null check. getSurface() returns this same reference every
        // time.
        this.surface = surface;
    }

    /**
     * 获取{@link Surface},通常配合{@link android.media.MediaCodec} 生成 H264 格式数据
     * 如果配置的流数据编码格式为{@link CodecId#AAC_ID} ，则需要配合使用 {@link FrameProvider} 编码器采集到 AAC 格式数据
     * @return 视频数据 Surface
     */
    public Surface getSurface() {
        return surface;
    }
}
