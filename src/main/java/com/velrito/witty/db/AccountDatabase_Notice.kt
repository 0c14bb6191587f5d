/*
 * Extension functions on AccountDatabase that store, query, mark read and delete notice rows in an
 * ObjectBox box. Rows are matched by their string id, not the numeric dbId. Writes first look up a
 * model's dbId from its id, so put overwrites the existing row instead of adding a second one.
 * Paging reads use createdTime as a cursor.
 */
package com.velrito.witty.db

import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.model.notice.Notice_
import io.objectbox.kotlin.query
import io.objectbox.query.QueryBuilder.StringOrder

fun AccountDatabase.insertOrReplace(models: List<NoticeModel>) {
    // Returns early when the store is closed or the list is empty; otherwise all lookups and the
    // batch put share one transaction.
    if (boxStore.isClosed || models.isEmpty()) return
    boxStore.runInTx {
        val entities = models.map {
            // A dbId of 0 makes put insert a new row, so the existing row's dbId is fetched by
            // string id first; with no match it stays 0.
            if (it.dbId == 0L) {
                it.dbId = noticeBox.query {
                    equal(Notice_.id, it.id, StringOrder.CASE_SENSITIVE)
                }.property(Notice_.dbId).findLong() ?: 0L
            }
            it.toEntity()
        }
        noticeBox.put(entities)
    }
}

fun AccountDatabase.readNotice(id: String) {
    noticeBox.query {
        equal(Notice_.id, id, StringOrder.CASE_SENSITIVE)
    }.findFirst()?.run {
        isRead = true
        noticeBox.put(this)
    }
}

fun AccountDatabase.noticeIsRead(id: String): Boolean =
        noticeBox.query {
            equal(Notice_.id, id, StringOrder.CASE_SENSITIVE)
        }.property(Notice_.isRead)?.findBoolean() ?: false

fun AccountDatabase.readAllNotice(type: Int?) {
    val all = if (type != null) {
        noticeBox.query {
            equal(Notice_.type, type.toLong())
        }.find()
    } else {
        noticeBox.query {
            notNull(Notice_.id)
        }.find()
    }
    all.forEach {
        it.isRead = true
    }
    noticeBox.put(all)
}

fun AccountDatabase.unreadNoticeCount(type: Int? = null): Int {
    return noticeBox.query {
        equal(Notice_.isRead, false)
        if (type != null) {
            equal(Notice_.type, type.toLong())
        }
    }.count().toInt()
}

fun AccountDatabase.unreadNoticeCount(flows: List<Int>): Int {
    return noticeBox.query {
        equal(Notice_.isRead, false)
        // ObjectBox joins these conditions with AND, so a notice counts only if its flow string
        // contains every listed value.
        flows.forEach {
            contains(Notice_.flow, it.toString(), StringOrder.CASE_SENSITIVE)
        }
    }.count().toInt()
}

fun AccountDatabase.getNotices(type: Int?, time: Long, after: Boolean, count: Int): List<NoticeModel> {
    return noticeBox.query {
        // Comparisons are strict: time 1000, after false and count 20 give up to 20 notices
        // created before 1000, newest first, and none at exactly 1000.
        if (after) {
            greater(Notice_.createdTime, time)
        } else {
            less(Notice_.createdTime, time)
        }
        if (type != null) {
            equal(Notice_.type, type.toLong())
        }
        orderDesc(Notice_.createdTime)
    }.find(0, count.toLong()).map { it.toModel() }
}

fun AccountDatabase.getNotices(flows: List<Int>, time: Long, after: Boolean, count: Int): List<NoticeModel> {
    return noticeBox.query {
        if (after) {
            greater(Notice_.createdTime, time)
        } else {
            less(Notice_.createdTime, time)
        }
        flows.forEach {
            contains(Notice_.flow, it.toString(), StringOrder.CASE_SENSITIVE)
        }
        orderDesc(Notice_.createdTime)
    }.find(0, count.toLong()).map { it.toModel() }
}

fun AccountDatabase.deleteNotice(id: String) {
    noticeBox.query {
        equal(Notice_.id, id, StringOrder.CASE_SENSITIVE)
    }.remove()
}
