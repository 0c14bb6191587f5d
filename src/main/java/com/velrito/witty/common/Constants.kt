/*
 * Shared limits and default avatar addresses for the app; values are used as written, e.g.
 * MAX_FILE_SIZE 10485760000 equals 10000 × 1024 × 1024.
 */
package com.velrito.witty.common

// 默认头像
const val DEFAULT_AVATAR = "http://upload2.avatars.example/filesystem/607503f45c43eb38b909a891"
const val DEFAULT_GIRL_AVATAR = "http://upload1.avatars.example/filesystem/6075044fe5844f2c8e639f0e"
const val DEFAULT_BOY_AVATAR = "http://upload2.avatars.example/filesystem/6075047113aa97391af65370"

const val MAX_MOMENT_CONTENT_COUNT = 30 // 圈子文本最大字数
const val MAX_COMMENT_COUNT = 200 // 评论内容最大长度
const val MAX_FILE_SIZE: Long = 10485760000// 文件最大大小
const val MAX_MESSAGE_CONTENT_COUNT = 4000 // 消息最大内容
const val MAX_NAME_COUNT = 12 // 用户名字最大长度
