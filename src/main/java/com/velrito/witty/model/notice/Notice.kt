/*
 * Holds a notice in its stored form, with extra and flow kept as JSON strings, and toModel
 * rebuilds a NoticeModel from it. During the copy the model's dbIO flag is held true, so setting
 * isRead does not reach the model's read-change listener.
 */
package com.velrito.witty.model.notice

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJsonTree

/**
 * Entity
 *
 * @see [NoticeModel.toEntity]
 */
data class Notice(

    /**
     * 本地存储Id
     */
    var dbId: Long = 0,
    /**
     * _id
     */
    var id: String,
    /**
     * 触发时间
     */
    var createdTime: Long,
    /**
     * 类型
     */
    var type: Int,
    /**
     * 发送人
     */
    var sender: String,
    /**
     * 目标用户
     */
    var target: String,
    /**
     * 标题
     */
    var title: String?,
    /**
     * 内容
     */
    var content: String,
    /**
     * 外链标题
     */
    var outTitle: String?,
    /**
     * 外链内容
     */
    var outContent: String?,
    /**
     * Json Object
     */
    var extra: String?,
    /**
     * URL
     */
    var url: String?,
    /**
     * 声音
     */
    var sound: String,
    /**
     * Json Array
     */
    var flow: String,
    /**
     * 状态
     */
    var isRead: Boolean
) {
    /**
     * 数据转换
     */
    fun toModel(): NoticeModel = NoticeModel().apply {
        // Set before any field is copied, because the isRead assignment goes through the model's
        // observable delegate, which skips readChanged only while dbIO is true.
        dbIO = true
        this.dbId = this@Notice.dbId
        this.id = this@Notice.id
        this.createdTime = this@Notice.createdTime
        this.type = this@Notice.type
        this.sender = this@Notice.sender
        this.target = this@Notice.target
        this.title = this@Notice.title
        this.content = this@Notice.content
        this.outTitle = this@Notice.outTitle
        this.outContent = this@Notice.outContent
        // The stored JSON is read as a map and turned back into a JSON tree; a null string leaves
        // extra null.
        this.extra = this@Notice.extra?.fromJson(object : TypeToken<HashMap<String, Any>>() {})?.toJsonTree()
        this.url = this@Notice.url
        this.sound = this@Notice.sound
        // If the flow string gives null, an empty list is used, so the model's flow is never null.
        this.flow = this@Notice.flow.fromJson(object : TypeToken<ArrayList<Int>>() {}) ?: arrayListOf()
        this.isRead = this@Notice.isRead
        // Cleared last, so later isRead changes on the returned model reach the listener given to
        // setReadChanged.
        dbIO = false
    }
}
