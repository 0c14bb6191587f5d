package com.velrito.witty.net.http.response

/**
 * 接口返回的统一结构: status 为结果码（1000 成功，上传服务为 200），success 为成功标记，
 * message 为错误说明，data 为具体数据
 */
class ApiResponse<T> {
    var status: Int = 0
    var success: Boolean = false
    var message: String? = null
    var data: T? = null
}
