package com.velrito.lib.publisher;

import android.view.Surface;

/**
 * 描述 ：获取在硬编码模式下的surface
 */
public interface MediaCodecSurfaceProvider {

    /**
     *
     * @param surface ： Mediacodec实例化的时候，获取的Surface,可以用来绘制，不用获取帧数据再做处理
     */
    void onSurfaceProvide(Surface surface);
}
