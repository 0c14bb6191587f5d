/*
 * Holds per-message display state. The layout flags default to showing only the time bar and
 * spacing, and the send time is formatted once at construction. A list summary is picked from the
 * message.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.common.ext.toSimpleTime

class MessageAppearance(message: MessageModel) {

    var showHighlighted = false // 是否高亮显示
    var showTime = true // 是否需要展示时间栏
    var showSpacing = true // 是否显示上述间隔
    var showAvatar = false  // 是否显示头像
    var showName = false  // 是否显示昵称
    var showHistoryDivider = false // 是否显示历史消息分割线

    /// 时间戳
    var timestamp = toSimpleTime(message.sendTime)

    /// 显示聊天列表的摘要信息
    var displayContent: String? = if (message.sessionType != 5 && message.destroy != 0) {
        "[阅后即焚]"
    } else if (message.anonymous) {
        "[匿名消息]"
    } else {
        // This is reached only when neither the destroy case nor the anonymous case applies. Types
        // 1 to 5 map to bracketed labels, and any other type falls back to the raw content.
        when (message.type) {
            1 -> "[图片]"
            3 -> "[音频]"
            2 -> "[视频]"
            4 -> "[位置]"
            5 -> "[图组]"
            else -> message.content
        }
    }
}
