package com.velrito.api_tools;

/**
 * 与本机api相关的工具
 */
public class SZAPITool {
    static {
        // Loading happens once, when the class is first initialized. If the library is missing,
        // the first use of any method here throws UnsatisfiedLinkError.
        System.loadLibrary("api-tools");
    }

    /**
     * 获取加密之后的字符串
     * @param key 秘钥
     * @param data 待加密数据
     * @return 加密后的结果
     */
    public static native String certKey(String key,String data);

    /**
     * 获取token
     */
    public static native String token();

    /**
     * 注册本app
     * @param appId
     * @param appKey
     */
    public static native void registerApp(String appId, String appKey);

    /**
     * 注销本app
     */
    public static native void unregisterApp();

    /**
     * 执行对数据的打包操作
     */
    public native static String packaging(long length,String[] data);

    /**
     * 执行对数据的解包操作
     */
    public native static String unpackaging(long outLen,String[] data);

    /**
     * 生成cert数据
     */
    public native static byte[] certData(String cond);




}
