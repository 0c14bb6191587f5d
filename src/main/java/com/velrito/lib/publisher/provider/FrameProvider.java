package com.velrito.lib.publisher.provider;

import java.nio.ByteBuffer;

/**
 * 数据提供者，支持推送音频和视频数据给native
 */
public class FrameProvider extends IProvider{

    public FrameProvider(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * 提供软编码视频/音频数据
     * 需要注意，视频数据需要是 NV21/NV12 像素格式
     * @param frames 音视频数据
     * @param freams_size 音视频数据对应的大小
     * @param fream_count 帧数量
     */
    public void provideAudioData(ByteBuffer[] frames, int[] freams_size, int fream_count) {
        // frames and freams_size are parallel arrays. fream_count is passed separately from their
        // lengths, so keep it consistent with both arrays.
        this.provideAudioData(nativeHandle, frames, freams_size, fream_count);
    }

    /**
     * 提供软编码视频/音频数据
     * 需要注意，视频数据需要是 NV21/NV12 像素格式
     * @param frames 音视频数据
     * @param freams_size 音视频数据对应的大小
     * @param fream_count 帧数量
     */
    public void provideVideoData(ByteBuffer[] frames, int[] freams_size, int fream_count) {
        // Follows the same array rules as provideAudioData; only the native entry point differs.
        this.provideVideoData(nativeHandle, frames, freams_size, fream_count);
    }

    private native void provideAudioData(long nativeHandle, ByteBuffer[] frames, int[] freams_size, int fream_count);
    private native void provideVideoData(long nativeHandle, ByteBuffer[] frames, int[] freams_size, int fream_count);
}
