/*
 * Configures and drives a native stream publisher. A builder chosen through soft() or hardware()
 * collects the URL, container format, video and audio settings and an event callback. Its build()
 * hands these to a static native init call, which returns a handle. The resulting object keeps
 * only that handle and forwards it to native methods that complete the stream, release it, report
 * status or return the video and audio providers that data is fed into. Builders do no validation,
 * so unset numbers and strings reach native code as 0 or null.
 */
package com.velrito.lib.publisher;

import com.velrito.lib.publisher.provider.IProvider;

import kotlin.NotImplementedError;

/**
 * 推流对象
 * @see #soft() 软编码推流
 * @see #hardware() 硬编码推流
 *
 */
public class StreamPublish {
    /**
     * Holds the value returned by one of the native init calls. Only the constructor assigns it,
     * and every instance method passes it back to native code.
     */
    private long nativeHandle = 0;

    /**
     * Private, so the builders' build() methods are the only way to get an instance. The handle is
     * stored as given, with no check for zero.
     */
    private StreamPublish(long nativeHandle){
        this.nativeHandle = nativeHandle;
    }

    //静态加载模式
    static {
        // Runs once when the class is first initialized, before any native method here can be
        // called. If the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("stream_publish");
    }

    /**
     * 硬编码构造器
     * @return 硬编码构造器
     * @see HWBuilder
     */
    public static HWBuilder hardware(){
        // Returns a new builder on each call, so settings never carry over between publishers.
        // Settings made on the HWBuilder itself are not copied into the builders that surface() or
        // image() return, so pick the input path first and configure that builder.
        return new HWBuilder();
    }

    /**
     * 软编码构造器
     * @return 软编码构造器
     * @see BaseBuilder
     */
    public static X264Builder soft(){
        // Returns a new builder on each call. Its build() reads pixelFormat.code and
        // sample_fmt.code, so both pixelFormat() and sampleFormat() must be called before build().
        return new X264Builder();
    }

    /**
     * 推流对象的创建必须通过构造器，调用{@link StreamPublishBuilder#build()} 可生成{@link StreamPublish}对象
     */
    interface StreamPublishBuilder {
        /**
         * 生成{@link StreamPublish}对象
         * @return 推流对象
         */
        StreamPublish build();
    }

    /**
     * 硬编码构造器
     * @see HWBuilder#surface()
     * @see HWBuilder#image()
     */
    public static class HWBuilder extends BaseBuilder{

        /**
         * 基于 Android MediaCodec Surface 输入
         *@return 基于 Android MediaCodec Surface 输入构造器
         * @see MediaCodecSurfaceBuilder
         */
        public MediaCodecSurfaceBuilder surface() {
            return new MediaCodecSurfaceBuilder();
        }

        /**
         * 基于 Android MediaCodec ByteBuffer 输入
         *@return 基于 Android MediaCodec ByteBuffer 输入构造器
         * @see MediaCodecImageBuilder
         */
        public MediaCodecImageBuilder image() {
            return new MediaCodecImageBuilder();
        }

        @Override
        public StreamPublish build() {
            throw new NotImplementedError("HWBuilder not");
        }
    }

    /**
     * 基于 Android MediaCodec Surface 输入
     */
    public static class MediaCodecSurfaceBuilder extends BaseBuilder {
        /**
         * Starts false and is passed unchanged as the highProfile argument of the native surface
         * init.
         */
        private boolean highProfile = false;

        private MediaCodecSurfaceBuilder(){}

        /**
         * 设置视频编码格式为 H264HighProfile
         * @param highProfile {@code true} 为 H264HighProfile {@code false} 为 H264BaseProfile
         *@return
         */
        public MediaCodecSurfaceBuilder highProfile(boolean highProfile){
            this.highProfile = highProfile;
            // Returns the subclass type, so it can be chained. The BaseBuilder setters return
            // BaseBuilder, so call this one before them, or cast, to keep access to it.
            return this;
        }

        @Override
        public StreamPublish build() {
            // Arguments go to the native init by position, so two int parameters swapped here
            // would still compile. If sample_fmt was never set, this line throws
            // NullPointerException before any native code runs.
            long handle = nativeInitMediaCodecSurface(url, format, width,
                    height, rotate, fps, gop_size, video_bitrate, sample_rate,
                    sample_fmt.code, nb_channels, audio_bitrate, highProfile, callback);
            // The handle is wrapped without any check, and all of the new object's methods forward
            // it.
            return new StreamPublish(handle);
        }
    }

    /**
     * 基于 Android MediaCodec ByteBuffer 输入
     */
    public static class MediaCodecImageBuilder extends BaseBuilder {
        private boolean highProfile = false;

        private MediaCodecImageBuilder(){}

        /**
         * 设置视频编码格式为 H264HighProfile
         * @param highProfile {@code true} 为 H264HighProfile {@code false} 为 H264BaseProfile
         *@return
         */
        public MediaCodecImageBuilder highProfile(boolean highProfile){
            this.highProfile = highProfile;
            return this;
        }

        @Override
        public StreamPublish build() {
            // Takes the same arguments in the same order as the surface builder; only the native
            // entry point differs.
            long handle = nativeInitMediaCodecImage(url, format, width, height, rotate,
                    fps, gop_size, video_bitrate, sample_rate, sample_fmt.code,
                    nb_channels, audio_bitrate, highProfile, callback);
            return new StreamPublish(handle);
        }
    }

    /**
     * 软编码构造器
     */
    public static class X264Builder extends BaseBuilder {

        /**
         * Has no default and stays null until pixelFormat() is called, yet build() reads its code
         * field.
         */
        private PixelFormat pixelFormat;

        private X264Builder(){}

        /**
         * 设置视频输入像素格式 {@link PixelFormat#NV21} {@link PixelFormat#NV12}
         * {@link PixelFormat#YUVI420}
         * @param pixelFormat 像素格式
         * @return
         */
        public X264Builder pixelFormat(PixelFormat pixelFormat){
            this.pixelFormat = pixelFormat;
            // Like highProfile(), this returns X264Builder, so it must come before any BaseBuilder
            // setter in a chain.
            return this;
        }

        @Override
        public StreamPublish build() {
            // Unlike the MediaCodec builders, the pixel format code comes right after rotate and
            // there is no highProfile argument. A null pixelFormat or sample_fmt throws
            // NullPointerException here.
            long handle = nativeInitX264(url, format, width, height, rotate,
                    pixelFormat.code, fps, gop_size, video_bitrate, sample_rate,
                    sample_fmt.code, nb_channels, audio_bitrate, callback);
            return new StreamPublish(handle);
        }
    }

    /**
     * 基础构造器，需要实现StreamPublishBuilder接口
     * @see X264Builder
     * @see HWBuilder
     */
    public static abstract class BaseBuilder implements StreamPublishBuilder {
        /**
         * These fields keep Java defaults (null or 0) until a setter runs, and nothing checks them
         * before build() passes them to native code.
         */
        protected String url;
        protected String format;
        protected int width;
        protected int height;
        protected int rotate;
        protected int fps;
        protected int gop_size;
        protected int video_bitrate;

        protected int sample_rate;
        /**
         * The builders pass its code value, not the enum itself, so it must be set before build().
         */
        protected SampleFormat sample_fmt;
        protected int nb_channels;
        protected int audio_bitrate;

        /**
         * Handed to the native init as is; a null callback is not rejected here.
         */
        protected EventCallback callback;

        /**
         * 设置输出流URL
         * @param url 输出URL RTMP://域名/URL
         * @return
         */
        public BaseBuilder url(String url){
            // Each setter stores its argument unchecked and returns this typed as BaseBuilder.
            this.url = url;
            return this;
        }

        /**
         * 设置输出封装格式
         * @param format 封装格式
         * @return
         */
        public BaseBuilder format(String format){
            this.format = format;
            return this;
        }

        /**
         * 设置视频稿宽
         * @param width 宽
         * @return
         */
        public BaseBuilder width(int width){
            this.width = width;
            return this;
        }

        /**
         * 设置视频稿高
         * @param height 高
         * @return
         */
        public BaseBuilder height(int height){
            this.height = height;
            return this;
        }

        /**
         * 设置视频帧率
         * @param fps 帧率
         * @return
         */
        public BaseBuilder fps(int fps){
            this.fps = fps;
            return this;
        }

        /**
         * 设置视频推流顺时针旋转多少度
         * 硬编码需要直接传入原始旋转角度，如来自{@link android.media.MediaCodec}数据
         * @param rotate 旋转度数
         * @return
         */
        public BaseBuilder rotate(int rotate){
            this.rotate = rotate;
            return this;
        }

        /**
         * 设置视频GOP大小
         * @param gop_size GOP大小
         * @return
         */
        public BaseBuilder gop(int gop_size){
            this.gop_size = gop_size;
            return this;
        }

        /**
         * 设置视频输出比特率(目前无效)
         * @param video_bitrate 比特率
         * @return
         */
        public BaseBuilder videoBitrate(int video_bitrate){
            this.video_bitrate = video_bitrate;
            return this;
        }

        /**
         * 设置音频采样率
         * @param sample_rate 采样率
         * @return
         */
        public BaseBuilder sampleRate(int sample_rate){
            this.sample_rate = sample_rate;
            return this;
        }

        /**
         * 设置音频采样格式
         * @param sample_fmt 音频采样格式
         * @return
         */
        public BaseBuilder sampleFormat(SampleFormat sample_fmt){
            this.sample_fmt = sample_fmt;
            return this;
        }

        /**
         * 设置音频通道数量
         * @param nb_channels 通道数量
         * @return
         */
        public BaseBuilder channels(int nb_channels){
            this.nb_channels = nb_channels;
            return this;
        }

        /**
         * 设置音频输出比特率
         * @param audio_bitrate 比特率
         * @return
         */
        public BaseBuilder audioBitrate(int audio_bitrate){
            this.audio_bitrate = audio_bitrate;
            return this;
        }

        /**
         * 设置推流事件回调
         * @param callback 事件回调
         * @return
         */
        public BaseBuilder eventCallback(EventCallback callback){
            this.callback = callback;
            return this;
        }
    }

    /**
     * 完成推流操作，执行完当前所有推流数据任务后，会取消推流器警觉事件传递者的继承
     */
    public synchronized void complete() {
        // Synchronized on this instance, so it cannot overlap a release() call on the same object.
        this.complete(nativeHandle);
    }

    /**
     * 通知警觉事件传递者，释放自身，当{@link #complete()}完成后，会回调通知该操作
     * <p>
     *     请不要显示调用，请使用storePublish::delete() 来释放C++对象资源
     * </p>
     */
    public synchronized void release() {
        // Shares the instance lock with complete(), so the two run one after the other for a given
        // publisher.
        this.release(nativeHandle);
    }

    /**
     * 获取当前警觉管理状态
     * @return LifeStatusManager::getStatus
     */
    public int getStatus(){
        // Not synchronized, so it can run while complete() or release() is in progress on another
        // thread.
        return this.getStatus(nativeHandle);
    }

    /**
     * 获取视频流数据提供者
     * @return nativeHandle 为{@link SurfaceProvider} 或者 {@link FrameProvider}
     */
    public IProvider getVideoProvider() {
        // The declared type is IProvider, so the result must be cast before FrameProvider or
        // SurfaceProvider methods can be called.
        return getVideoProvider(nativeHandle);
    }

    /**
     * 获取音频流数据提供者，使用 AVAudioFifo 来进行音频数据缓冲
     * 支持 FrameProvider 数据格式
     * @return 支持 FrameProvider
     * @see #complete()
     */
    public IProvider getAudioProvider() {
        return getAudioProvider(nativeHandle);
    }

    /**
     * Static because no StreamPublish exists yet; the long it returns becomes the new object's
     * nativeHandle.
     */
    private static native long nativeInitX264(String url,
                                       String format,
                                       int width,
                                       int height,
                                       int rotate,
                                       int pixelFormat,
                                       int fps,
                                       int gop_size,
                                       int video_bitrate,
                                       int sample_rate,
                                       int sample_fmt,
                                       int nb_channels,
                                       int audio_bitrate,
                                       EventCallback eventCallback);

    private static native long nativeInitMediaCodecImage(String url,
                                       String format,
                                       int width,
                                       int height,
                                       int rotate,
                                       int fps,
                                       int gop_size,
                                       int video_bitrate,
                                       int sample_rate,
                                       int sample_fmt,
                                       int nb_channels,
                                       int audio_bitrate,
                                       boolean highProfile,
                                       EventCallback eventCallback);

    private static native long nativeInitMediaCodecSurface(String url,
                                       String format,
                                       int width,
                                       int height,
                                       int rotate,
                                       int fps,
                                       int gop_size,
                                       int video_bitrate,
                                       int sample_rate,
                                       int sample_fmt,
                                       int nb_channels,
                                       int audio_bitrate,
                                       boolean highProfile,
                                       EventCallback eventCallback);

    /**
     * These instance natives take the handle as an explicit argument instead of reading the field
     * from native code.
     */
    private native void complete(long nativeHandle);

    private native void release(long nativeHandle);

    private native int getStatus(long nativeHandle);

    private native IProvider getVideoProvider(long nativeHandle);

    private native IProvider getAudioProvider(long nativeHandle);
}
