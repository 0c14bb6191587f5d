/*
 * Holds a notice as Gson reads and writes it, with the int codes for its type, sound and flow
 * fields. toEntity turns it into the stored Notice, writing extra and flow as JSON strings, and
 * Notice.toModel goes the other way. isRead is observable: each assignment calls the listener
 * given to setReadChanged unless dbIO is true, which the entity conversion sets around its copy.
 * dbId, data, the listener, dbIO and the isRead delegate are marked transient, so Gson skips them;
 * createdTime and id are named triggerTime and _id in the JSON.
 */
package com.velrito.witty.model.notice

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.toJson
import kotlin.properties.Delegates

/**
 * Model
 */
class NoticeModel {

    /**
     * Summary constant
     * @see NoticeModel.sound
     */
    object Sound {
        /**
         * Codes for whether a notice plays a sound.
         */
        const val RING = 0          // 有声音
        const val SILENT = 2        // 静音
    }

    /**
     * Summary constant
     * @see NoticeModel.type
     */
    object Type {
        /**
         * Type codes. ALL below lists each of these fourteen codes once, in its own order rather
         * than by value.
         */
        const val OTHER = 0                 // 其他
        const val LESSON_APPOINTMENT = 1    // 课程预约
        const val MOMENT_COMPLAINT = 9      // 成长树被投诉
        const val INVITE_TO_FAMILY = 13     // 邀请家长
        const val JOINED_TO_FAMILY = 14     // 加入家庭
        const val PUBLISH_HOMEWORK = 15     // 老师布置作业通知家长
        const val EXPRESS_UPDATE = 16       // 快递单更新
        const val REPLY_COMMENT = 21        // 家长回复成长树评论
        const val LIKE_COMMENT = 22         // 点评点赞
        const val COMMENT = 23              // 点评成长树
        const val VIEW_HOMEWORK = 24        // 查看作业
        const val VIEW_MOMENT = 25          // 查看成长树
        /**
         * LIKE and COMMENT are the two types whose extra the moment() extension parses into a
         * MomentModel.
         */
        const val LIKE = 27                 // 点赞成长树
        const val BACKGROUND_PUSH = 30      // 后台推送

        /**
         * 所有类型集合
         */
        val ALL = listOf(
            OTHER,
            LIKE,
            COMMENT,
            LESSON_APPOINTMENT,
            MOMENT_COMPLAINT,
            INVITE_TO_FAMILY,
            JOINED_TO_FAMILY,
            PUBLISH_HOMEWORK,
            EXPRESS_UPDATE,
            REPLY_COMMENT,
            LIKE_COMMENT,
            VIEW_HOMEWORK,
            VIEW_MOMENT,
            BACKGROUND_PUSH
        )
    }

    /**
     * Summary constant
     * @see NoticeModel.flow
     */
    object Flow {
        /**
         * Delivery channel codes. The flow list holds these, and toEntity stores it as a JSON
         * array string.
         */
        const val SOCKET = 1    // Socket
        const val SMS = 2       // 短信
        const val SYSTEM = 3    // 系统通知栏
    }

    /**
     * 本地存储ID
     */
    @Transient
    var dbId = 0L
    /**
     * 触发时间
     */
    @SerializedName("triggerTime")
    var createdTime = 0L
    /**
     * _id
     */
    @SerializedName("_id")
    var id = ""
    /**
     * 类型
     */
    var type = 0
    /**
     * 发送人
     */
    var sender = ""
    /**
     * 目标用户
     */
    var target = ""
    /**
     * 标题
     */
    var title: String? = null
    /**
     * 内容
     */
    var content = ""
    /**
     * 外链标题
     */
    var outTitle: String? = null
    /**
     * 外链内容
     */
    var outContent: String? = null
    /**
     * Json Object
     */
    var extra: JsonElement? = null
    /**
     * URL
     */
    var url: String? = null
    /**
     * 声音
     */
    var sound = ""
    /**
     * Json Array
     */
    var flow = arrayListOf<Int>()
    /**
     * 状态
     */
    @delegate:Transient
    var isRead: Boolean by Delegates.observable(true) { _, _, newValue ->
        if (!dbIO) readChanged?.invoke(newValue)
    }

    /**
     * 数据转换
     */
    fun toEntity() = Notice(
        dbId,
        id,
        createdTime,
        type,
        sender,
        target,
        title,
        content,
        outTitle,
        outContent,
        extra?.toJson(),
        url,
        sound,
        flow.toJson(),
        isRead
    )

    /**
     * 扩展数据域
     */
    @Transient
    var data: Any? = null

    /**
     * Called after [isRead] changed
     */
    @Transient
    private var readChanged: ((isRead: Boolean) -> Unit)? = null

    /**
     * Replaces any earlier listener, since only one is held. It runs on every isRead assignment
     * while dbIO is false, even when the new value equals the old one, because an observable
     * delegate calls back on each set.
     */
    fun setReadChanged(listener: (isRead: Boolean) -> Unit) {
        readChanged = listener
    }

    /**
     * Suppresses [readChanged] while converting from/to the entity
     */
    @Transient
    var dbIO = false
}
