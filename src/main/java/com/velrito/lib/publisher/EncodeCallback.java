/*
 * Holds a native pointer given at construction and forwards each encoded buffer, with its offset,
 * size, timestamp and key-frame flag, to the native method along with that pointer.
 */
package com.velrito.lib.publisher;

import java.nio.ByteBuffer;

/**
 * 描述 ：硬编解结果回调
 */
public class EncodeCallback {

    private long native_handle = 0;

    /**
     * 构造函数
     * @param nativeHandle native对象的指针值
     */
    public EncodeCallback(long nativeHandle) {
        this.native_handle = nativeHandle;
    }

    /**
     * 将编码结果转发给native层
     */
    public void onEncode(ByteBuffer buffer,int offset,int size,long pts,boolean keyFrame){
        onEncode(native_handle,buffer,offset,size,pts,keyFrame);
    }

    private native void onEncode(long nativeHandle,ByteBuffer buffer,int offset,int size,long pts,boolean keyFrame);
}
