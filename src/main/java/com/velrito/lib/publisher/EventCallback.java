package com.velrito.lib.publisher;

/**
 * 描述 ：统一外部监听接口
 */
public interface EventCallback {

    /**
     *
     * @param level ： 事件级别
     * @param instance ： 相关事件的实例句柄
     * @param code ：事件码
     * @param msg ：事件内容
     * @param cusData ： 自定义的参数
     */
    void onEvent(int level,int instance, int code, String msg, Object cusData);
}
