package com.velrito.witty.net.http.request

/**
 * 注册推送token
 */

data class RegisterTokenParameter(
    //pushToken : 推送token
    var pushToken: String?,
    //版本号
    var version: String?,
    //device: 设备编号
    var device: String?
) {
}
