/*
 * Envelope sent in place of every wrapped request body. App version, OS release, package id,
 * timestamp, platform and token are captured when it is built. data holds the caller's parameters
 * packaged by SZAPITool together with those values.
 */
package com.velrito.witty.net.http.request

import android.os.Build
import com.velrito.api_tools.SZAPITool
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getAppVersionName
import com.velrito.witty.common.ext.getTrueTime
import java.util.Date

/**
 * data     具体数据字符串
 * timestamp 请求时间戳
 * platform  平台
 * token    令牌
 * appVersion    应用版本
 * osVersion     系统版本
 * appId         包名
 */
class ApiRequest {
    val appVersion = getAppVersionName(appContext)

    val osVersion = Build.VERSION.RELEASE

    val appId = "com.velrito.witty"

    val timestamp = getTrueTime(Date())

    val platform = "android"

    val token = SZAPITool.token()

    val data: String

    /**
     * Leaves data empty; only the other constructor packages parameters.
     */
    constructor() {
        data = ""
    }

    constructor(parameters: String) {
        // 将请求参数与公共字段一起打包
        val temp = SZAPITool.packaging(timestamp, arrayOf(parameters, appVersion, osVersion, "com.velrito.witty", "android"))
        data = temp
    }
}
