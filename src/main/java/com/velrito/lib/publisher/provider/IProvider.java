package com.velrito.lib.publisher.provider;

/**
 * AAC 格式对应 0
 * H264 格式对应 1
 * encoder.IFormat
 */
public abstract class IProvider {
    /**
     * Protected so subclasses pass this same handle to their own native methods. It is assigned
     * once, in the constructor.
     */
    protected long nativeHandle = 0;

    public IProvider(long nativeHandle){
        this.nativeHandle = nativeHandle;
    }

    /**
     * 获取Provider 支持的数据格式
     * @return 编码格式，{@code -1}代表单个{@link FrameProvider}提供，支持多格式数据提供
     */
    public final int getSupportedFormat(){
        // Final, so every subclass reports its format from native code instead of overriding it.
        return this.getSupportedFormat(nativeHandle);
    }

    private native int getSupportedFormat(long nativeHandle);
}
