/*
 * Extension functions on AccountDatabase that store, change, delete and read chat messages in
 * messageBox, finding rows by their case-sensitive string id or by session id. insert and the
 * model-based update first look up the stored dbId for the same id, so that put overwrites the
 * existing row instead of adding a second one. Reads turn Message entities into MessageModel via
 * toModel. The paged readers fetch newest first and then reverse, so callers get oldest-first
 * lists. The time-based delete calls getUnreadCount after removing rows, so the counts it returns
 * reflect the removal.
 */
package com.velrito.witty.db

import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.model.chat.Message
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.Message_
import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.model.chat.toEntity
import io.objectbox.query.QueryBuilder.StringOrder
import io.objectbox.query.QueryFilter
import java.util.Date

/**
 * When dbId is 0, the dbId of a stored row with the same id is reused. If no row has that id,
 * findLong gives null, dbId stays 0, and ObjectBox treats put with id 0 as a new object.
 */
fun AccountDatabase.insert(model: MessageModel) {
    val dbId = model.dbId
    if (dbId == 0L) {
        val id = messageBox.query().equal(Message_.id, model.id, StringOrder.CASE_SENSITIVE).build().property(Message_.dbId)
            .findLong() ?: 0
        model.dbId = id
    }
    messageBox.put(model.toEntity())
}

/**
 * Does nothing when no message has this id. The two-argument update overloads differ only by Int
 * or Long, so update(id, 5) sets status while update(id, 5L) sets readTime.
 */
fun AccountDatabase.update(messageId: String, messageStatus: Int) {
    val message = messageBox.query().equal(Message_.id, messageId, StringOrder.CASE_SENSITIVE).build().findFirst()
    message?.let {
        it.status = messageStatus
        messageBox.put(it)
    }
}

/**
 * Does nothing when no message has this id.
 */
fun AccountDatabase.update(messageId: String, readTime: Long) {
    val message = messageBox.query().equal(Message_.id, messageId, StringOrder.CASE_SENSITIVE).build().findFirst()
    message?.let {
        it.readTime = readTime
        messageBox.put(it)
    }
}

/**
 * Uses the same dbId lookup as insert, so it also creates the row when the id is not stored yet.
 */
fun AccountDatabase.update(model: MessageModel) {
    val dbId = model.dbId
    if (dbId == 0L) {
        val id = messageBox.query().equal(Message_.id, model.id, StringOrder.CASE_SENSITIVE).build().property(Message_.dbId)
            .findLong() ?: 0
        model.dbId = id
    }
    messageBox.put(model.toEntity())
}

fun AccountDatabase.updateMessageMedia(model: MessageModel) {
    // Null media fields become empty strings, so a null in the model clears the stored value
    // instead of keeping it.
    val url = model.url ?: ""
    val describe1 = model.describe1 ?: ""
    val describe2 = model.describe2 ?: ""
    val describe3 = model.describe3 ?: ""
    val describe4 = model.describe4 ?: ""
    val describe5 = model.describe5 ?: ""
    val describe6 = model.describe6 ?: ""


    val message = messageBox.query().equal(Message_.id, model.id, StringOrder.CASE_SENSITIVE).build().findFirst()
    message?.let {
        it.url = url
        it.describe1 = describe1
        it.describe2 = describe2
        it.describe3 = describe3
        it.describe4 = describe4
        it.describe5 = describe5
        it.describe6 = describe6
        messageBox.put(it)
    }
}

/**
 * Moves every message of the old session to the new id and type and writes them back in one
 * batched put. If nothing matches, an empty list is put.
 */
fun AccountDatabase.updateMessageSessionId(
    sessionId: String,
    newId: String,
    newType: Int
) {
    val messages = messageBox.query().equal(Message_.sessionId, sessionId, StringOrder.CASE_SENSITIVE).build().find()
    messages.forEach {
        it.sessionId = newId
        it.sessionType = newType
    }
    messageBox.put(messages)
}


fun AccountDatabase.deleteMessage(messageId: String) {
    val message = messageBox.query().equal(Message_.id, messageId, StringOrder.CASE_SENSITIVE).build().findFirst()
    message?.let {
        messageBox.remove(it)
    }
}

fun AccountDatabase.deleteMessages(messageIds: List<String>) {
    // Needed: with no conditions the built query would match, and remove, every message.
    if (messageIds.isEmpty()) return
    val builder = messageBox.query()
    // Ids are joined with or(), and the last one gets none because a trailing or() has no right
    // side. For ["a","b","c"] the query is id=a OR id=b OR id=c.
    messageIds.forEachIndexed { index, it ->
        if (index == messageIds.size - 1) {
            builder.equal(Message_.id, it, StringOrder.CASE_SENSITIVE)
        } else {
            builder.equal(Message_.id, it, StringOrder.CASE_SENSITIVE).or()
        }
    }
    val list = builder.build().find()
    messageBox.remove(list)
}

fun AccountDatabase.deleteMessages(sessionId: String) {
    val messageList = messageBox.query().equal(Message_.sessionId, sessionId, StringOrder.CASE_SENSITIVE).build().find()
    messageBox.remove(messageList)
}

//删除早于指定时间的消息，返回各会话的未读数量
fun AccountDatabase.deleteMessages(sessions: List<SessionModel>, earlier: Long): List<Int> {
    // Returns an empty list so the result stays index-aligned with an empty input.
    if (sessions.isEmpty()) return emptyList()
    val builder = messageBox.query()
    sessions.forEachIndexed { index, it ->
        if (index == sessions.size - 1) {
            builder.equal(Message_.sessionId, it.id, StringOrder.CASE_SENSITIVE)
        } else {
            builder.equal(Message_.sessionId, it.id, StringOrder.CASE_SENSITIVE).or()
        }
    }
    // Conditions combine left to right, so this reads (session a OR session b …) AND sendTime <
    // earlier. Messages sent exactly at earlier are kept.
    builder.less(Message_.sendTime, earlier)
    val tempList = builder.build().find()
    messageBox.remove(tempList)

    val list = mutableListOf<Int>()
    // One count per session, in input order, so result[i] belongs to sessions[i].
    sessions.forEach {
        list.add(getUnreadCount(it))
    }
    return list
}

fun AccountDatabase.deleteDestroyedMessages(sessionIds: List<String>) {
    if (sessionIds.isEmpty()) return
    val now = Date().getTrueTime()
    val builder = messageBox.query()
        .filter(object : QueryFilter<Message> {
            override fun keep(entity: Message?): Boolean {
                entity ?: return false
                // readTime is in milliseconds and destroy in seconds. For readTime 10_000 and
                // destroy 5, the message expires at 15_000 and is removed once now is later than
                // that. Unread messages (readTime 0) never match.
                return entity.readTime != 0L && entity.readTime + (entity.destroy) * 1000 < now
            }
        })
    // The in() condition limits the rows to these sessions, and the filter above then runs on each
    // matching entity.
    val messages = builder.`in`(Message_.sessionId, sessionIds.toTypedArray(), StringOrder.CASE_SENSITIVE).build().find()
    messageBox.remove(messages)

}

fun AccountDatabase.deleteAllMessages() {
    messageBox.removeAll()
}

fun AccountDatabase.getMessage(id: String): MessageModel? {
    val message = messageBox.query().equal(Message_.id, id, StringOrder.CASE_SENSITIVE).build().findFirst()
    return message?.toModel()
}

fun AccountDatabase.getMessages(
    sessionId: String,
    count: Int?,
    messageTypes: List<Int>? = null,
    soonerThanTime: Long? = null,
    startTime: Long? = null
): MutableList<MessageModel> {

    val builder = messageBox.query().equal(Message_.sessionId, sessionId, StringOrder.CASE_SENSITIVE)
    // Exclusive upper bound: a message sent exactly at soonerThanTime is left out.
    if (soonerThanTime != null) builder.less(Message_.sendTime, soonerThanTime)


    // With a lower bound the page runs upward from startTime (inclusive). Otherwise it is
    // taken newest first, so count keeps the latest messages, then reversed: count 20 returns the
    // latest 20, oldest first.
    var isOrderDesc = true
    if (startTime != null) {
        builder
            .greater(Message_.sendTime, startTime).or()
            .equal(Message_.sendTime, startTime)
        isOrderDesc = false
    }

    // Types are ORed into one group that is ANDed with the session and time conditions. An empty
    // list adds no condition.
    if (messageTypes != null) {
        messageTypes.forEachIndexed { index, it ->
            if (index == messageTypes.size - 1) {
                builder.equal(Message_.type, it.toLong())
            } else {
                builder.equal(Message_.type, it.toLong()).or()
            }
        }
    }
    val sendTimeField = Message_.sendTime
    if (isOrderDesc) {
        builder.orderDesc(sendTimeField)
    } else {
        builder.order(sendTimeField)
    }
    val resultList: MutableList<MessageModel> = mutableListOf()
    // A null count returns every match. Otherwise find(0, count) takes the first count rows in the
    // chosen order.
    if (count == null) {
        builder.build().find().forEach { resultList.add(it.toModel()) }
    } else {
        builder.build().find(0, count.toLong()).forEach { resultList.add(it.toModel()) }
    }
    if (isOrderDesc) {
        resultList.reverse()
    }
    return resultList
}

/**
 * Same paging and ordering as getMessages, but only for non-urgent messages that are either not
 * self-destructing or belong to sessionType 5.
 */
fun AccountDatabase.getNormalMessages(
    sessionId: String,
    count: Int?,
    messageTypes: List<Int>? = null,
    soonerThanTime: Long? = null,
    laterThanTime: Long? = null
): MutableList<MessageModel> {

    val builder = messageBox.query().equal(Message_.sessionId, sessionId, StringOrder.CASE_SENSITIVE)
    if (soonerThanTime != null) builder.less(Message_.sendTime, soonerThanTime)

    var isOrderDesc = true
    if (laterThanTime != null) {
        builder
            .greater(Message_.sendTime, laterThanTime).or()
            .equal(Message_.sendTime, laterThanTime)
        isOrderDesc = false
    }

    if (messageTypes != null) {
        messageTypes.forEachIndexed { index, it ->
            if (index == messageTypes.size - 1) {
                builder.equal(Message_.type, it.toLong())
            } else {
                builder.equal(Message_.type, it.toLong()).or()
            }
        }
    }
    // Grouped as (destroy = 0 OR sessionType = 5), then ANDed with the earlier conditions.
    builder.equal(Message_.destroy, 0L).or().equal(Message_.sessionType, 5L)
    builder.equal(Message_.urgent, false)
    val sendTimeField = Message_.sendTime
    if (isOrderDesc) {
        builder.orderDesc(sendTimeField)
    } else {
        builder.order(sendTimeField)
    }
    val resultList: MutableList<MessageModel> = mutableListOf()
    if (count == null) {
        builder.build().find().forEach { resultList.add(it.toModel()) }
    } else {
        builder.build().find(0, count.toLong()).forEach { resultList.add(it.toModel()) }
    }
    if (isOrderDesc) {
        resultList.reverse()
    }
    return resultList
}

/**
 * Returns every message after startTime (strictly later), newest first, with no limit and no
 * reversing.
 */
fun AccountDatabase.getConferenceMessages(
    sessionId: String,
    startTime: Long
): List<MessageModel> {

    val builder = messageBox.query().equal(Message_.sessionId, sessionId, StringOrder.CASE_SENSITIVE)
    builder.greater(Message_.sendTime, startTime)


    // Expresses type >= 0 as greater OR equal.
    builder.greater(Message_.type, 0L).or().equal(Message_.type, 0L)
    val sendTimeField = Message_.sendTime
    builder.orderDesc(sendTimeField)
    val resultList: MutableList<MessageModel> = mutableListOf()
    builder.build().find().forEach { resultList.add(it.toModel()) }
    return resultList
}

/**
 * Returns a page of at most 30 oldest-first matches starting at offset. The content match ignores
 * case.
 */
fun AccountDatabase.searchMessages(
    text: String,
    offset: Int,
    sessionId: String
): List<MessageModel> {
    val list = mutableListOf<MessageModel>()
    val builder = messageBox.query()
    builder.equal(Message_.sessionId, sessionId, StringOrder.CASE_SENSITIVE)
    builder.equal(Message_.urgent, false)
    builder.equal(Message_.destroy, 0L)
    builder.contains(Message_.content, text, StringOrder.CASE_INSENSITIVE)
    // Excludes types -2, -1 and 5.
    builder.notEqual(Message_.type, -2L).and().notEqual(Message_.type, -1L)
        .and()
        .notEqual(Message_.type, 5L)
    builder.order(Message_.sendTime)
    val results = builder.build().find(offset.toLong(), 30)
    for (item in results) {
        val msg = item.toModel()
        // sessionType 5 rows are dropped after the page is fetched, so a page can hold fewer than
        // 30 items even when more matches exist.
        if (msg.sessionType == 5) continue
        list.add(msg)
    }
    return list
}

fun AccountDatabase.getLastMessage(sessionId: String): MessageModel? {
    val builder = messageBox.query()
    // Keeps messages with type above -2, plus lower-typed ones whose content contains the literal
    // text. That group is ANDed with the session condition.
    builder.greater(Message_.type, -2L).or()
        .contains(Message_.content, "领取了", StringOrder.CASE_SENSITIVE)
    builder.equal(Message_.sessionId, sessionId, StringOrder.CASE_SENSITIVE)
    builder.orderDesc(Message_.sendTime)
    // With newest-first order, findFirst gives the latest message that passes the filter, or null
    // for an empty session.
    val message = builder.build().findFirst()
    return message?.toModel()
}

/**
 * Counts messages sent strictly after the session's readTime, with source not 0, using the same
 * type-or-text filter as getLastMessage.
 */
fun AccountDatabase.getUnreadCount(session: SessionModel): Int {
    val builder = messageBox.query()
    builder.greater(Message_.type, -2L).or()
        .contains(Message_.content, "领取了", StringOrder.CASE_SENSITIVE)
    builder.greater(Message_.sendTime, session.readTime)
    val sessionIdField = Message_.sessionId
    builder.equal(sessionIdField, session.id, StringOrder.CASE_SENSITIVE)
    builder.notEqual(Message_.source, 0L)
    return builder.build().count().toInt()
}
