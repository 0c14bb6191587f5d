/*
 * Carries one plugin reply, whose data may be a raw map holding the error code and message.
 */
package com.velrito.witty.manager.janus.network

/**
 * 插件响应包装类
 * 泛型T对应data字段的具体类型
 */
class PluginResponse<T> {
    //创建失败的，在这里，信息特殊
    var data: T? = null

    var jsep: Map<String, Any?>? = null

    var plugin: String = ""

    val errorCode: Int?
        get() = (data as? Map<String, Any?>)?.get("error_code")?.let { it as? Long }?.toInt()

    val error: String?
        get() = (data as? Map<String, Any?>)?.get("error") as? String
}
