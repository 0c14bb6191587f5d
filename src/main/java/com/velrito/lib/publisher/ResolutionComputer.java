package com.velrito.lib.publisher;

import android.util.Size;

/**
 * 描述 ：分辨率设置
 */
public interface ResolutionComputer {

    /**
     * Surface and image match MediaCodecEncoder modes; SOFTWARE bypasses MediaCodec.
     */
    enum Codec {
        MEDIA_CODEC_SURFACE,
        MEDIA_CODEC_IMAGE,
        SOFTWARE
    }

    /**
     * 根据编码方式计算分辨率
     * @param codec 编码方式
     * @return 分辨率
     */
    Size computeResolution(Codec codec);
}
