package com.velrito.witty.net.websocket.core

/**
 * 响应体Header
 */
class WSResponseHeader {
    /**
     * 任务ID 或者 类别（登录、推送） 相当于Android中的tag
     */
    var uri: String = ""

    /**
     * 根据业务需求，自行定义
     */
    var code: Int = 200

    /**
     * 请求的返回类型
     * 0 默认
     * 1 callBack回调
     */
    var type: Int = -1


    /**
     * 自定义ID
     */
    var id: String = ""

    /**
     * 错误消息
     */
    var error: String? = null

}
