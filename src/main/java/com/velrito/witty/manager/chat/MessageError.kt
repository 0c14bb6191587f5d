package com.velrito.witty.manager.chat

/**
 * Why MessageFilter refuses a text or a media; sendingDescription is the toast shown to the sender.
 */
enum class MessageError(val sendingDescription: String) {
    EMPTY("不能发送空白消息"),
    LONG("消息内容过长"),
    BANNED("消息包含敏感词，无法发送"),
    LARGE("文件过大，无法发送")
}
