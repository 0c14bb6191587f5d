package com.velrito.lib.publisher.log;

public class PublishLog {
    /**
     * 设置日志接口，设置后会通过 C++ 拦截到的日志事件传入Java层
     * 需要注意，在线程崩溃时，可能出现无法运行的情况，需要注意
     * @param logHandle 日志回调
     */
    public static native void setLogInterface(LogInterface logHandle);

    static {
        // Needed so setLogInterface resolves even if no other publisher class has loaded the
        // library yet.
        System.loadLibrary("stream_publish");
    }
}
