/*
 * Server's update notice: text to show, link to follow, and force derived from count.
 */
package com.velrito.witty.net.http.response

/**
 * 版本更新提示，count 为 -1 时强制更新（不可取消）
 */
class UpdateNotice {
    var content: String? = null
    var link: String? = null
    var count: Int = 0

    val force: Boolean
        get() = count == -1
}
