/*
 * Holds integer codes for errors and events reported by the native publishing library, plus a
 * native lookup that turns a code into a description. Error codes run down from -10000, with
 * -20000 for the VideoToolbox case. Event codes run down from -30000, and module identifiers are
 * small positive longs.
 */
package com.velrito.lib.publisher.exception;

public class PublishError {

    static {
        // Needed here because errorCodeDesc is a native method of this class, so it can be called
        // without first touching StreamPublish. Loading an already loaded library again has no
        // effect.
        System.loadLibrary("stream_publish");
    }

    /**
     * 无法分配输出流
     */
    public static final int ERROR_FAIL_TO_ALLOC_OUTPUT_STREAM = -10000;
    /**
     * 为支持的格式
     */
    public static final int ERROR_UNSUPPORTED_FORMAT = -10001;
    /**
     * 为支持的编码格式
     */
    public static final int ERROR_UNSUPPORTED_CODEC = -10002;
    /**
     * mediacodec 编码器创建失败
     */
    public static final int ERROR_INIT_MEDIA_CODEC = -10003;
    /**
     * 硬编码器编码数据时发生内部错误
     */
    public static final int ERROR_MEDIA_CODEC_RUN_ERROR = -10004;
    /**
     * 无法获取硬编码配置数据
     */
    public static final int ERROR_CAN_NOT_GET_EXTRA_DATA = -10005;
    /**
     * 未初始化编码器，请检查配置项是否合理
     */
    public static final int ERROR_NO_CODEC_INITIALIZED = -10006;

    /**
     * 编码器数据消费者未设置
     */
    public static final int ERROR_PROVIDER_NOT_ATTACH_ENCODER = -10007;

    /**
     * 仅 ffmpeg 内置编码器支持 AudioFifo，推流时建议使用 ffmpeg 内置编码器
     */
    public static final int ERROR_AUDIO_FIFO_PROVIDER_ONLY_SUPPORT_FFMPEG_ENCODER = -10008;


    /**
     * VideoToolbox 编码器初始化失败
     */
    public static final int ERROR_INIT_VIDEO_TOOL_BOX_CODEC = -20000;

    /**
     * muxer 模块发生事件
     */
    public static final long EVENT_MODULE_MUXER = 1;

    /**
     * encoder 模块发生事件
     */
    public static final long EVENT_MODULE_ENCODER = 2;
    /**
     * provider 模块发生事件
     */
    public static final long EVENT_MODULE_PROVIDER = 3;

    /**
     * 写入音频 packet
     */
    public static final int EVENT_CODE_WRITE_AUDIO_PACKET_TO_MUXER = -30000;

    /**
     * 写入视频 packet
     */
    public static final int EVENT_CODE_WRITE_VIDEO_PACKET_TO_MUXER = -30001;

    /**
     * 推流录制成功
     */
    public static final int EVENT_CODE_MEDIA_RECORD_SUCCESS = -30002;

    /**
     * 根据错误码获取错误描述
     * @param code 错误/事件码
     * @return 错误描述
     */
    public static native String errorCodeDesc(int code);

}
