/*
 * Persists chat sessions in an ObjectBox box keyed by string id. It offers full writes from a
 * SessionModel, field updates and deletes on an existing row, and reads that turn entities back
 * into models.
 */
package com.velrito.witty.db

import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.model.chat.Session_
import io.objectbox.kotlin.query
import io.objectbox.query.QueryBuilder.StringOrder

fun AccountDatabase.insert(model: SessionModel) {
    // Looks up dbId from the string id so put overwrites the existing session; with no match dbId
    // stays 0 and a new row is added.
    if (model.dbId == 0L) {
        model.dbId = sessionBox.query {
            equal(Session_.id, model.id, StringOrder.CASE_SENSITIVE)
        }.property(Session_.dbId).findLong() ?: 0L
    }
    sessionBox.put(model.toEntity())
}

fun AccountDatabase.update(model: SessionModel) {
    if (model.dbId == 0L) {
        model.dbId = sessionBox.query {
            equal(Session_.id, model.id, StringOrder.CASE_SENSITIVE)
        }.property(Session_.dbId).findLong() ?: 0L
    }
    sessionBox.put(model.toEntity())
}

fun AccountDatabase.update(sessionId: String, lastInput: String, lastInputType: Int, readTime: Long, atTime: Long) {
    sessionBox.query {
        equal(Session_.id, sessionId, StringOrder.CASE_SENSITIVE)
    }.findFirst()?.run {
        this.lastInput = lastInput
        this.lastInputType = lastInputType
        this.readTime = readTime
        this.atTime = atTime
        sessionBox.put(this)
    }
}

fun AccountDatabase.updateSessionReadTime(sessionId: String, readTime: Long) {
    sessionBox.query {
        equal(Session_.id, sessionId, StringOrder.CASE_SENSITIVE)
    }.findFirst()?.run {
        this.readTime = readTime
        sessionBox.put(this)
    }
}

fun AccountDatabase.deleteSession(sessionId: String) {
    sessionBox.query {
        equal(Session_.id, sessionId, StringOrder.CASE_SENSITIVE)
    }.findFirst()?.run {
        sessionBox.remove(this)
    }
}

fun AccountDatabase.getSession(sessionId: String): SessionModel? {
    return sessionBox.query {
        equal(Session_.id, sessionId, StringOrder.CASE_SENSITIVE)
    }.findFirst()?.toModel()
}

fun AccountDatabase.getAllSessions(): List<SessionModel> {
    val list = ArrayList<SessionModel>()
    sessionBox.query {
        // Sessions are read in ascending readTime order and the first one per id is kept; later
        // entities with the same id are removed from the box, so this read also writes.
        order(Session_.readTime)
    }.find().forEach { entity ->
        val existSession = list.find { it.id == entity.id }
        if (existSession != null) {
            sessionBox.remove(entity)
        } else {
            entity.toModel().let {
                // Unread count and last message are filled in only for kept sessions.
                it.unread = getUnreadCount(it)
                it.lastMessage = getLastMessage(it.id)
                list.add(it)
            }
        }
    }
    return list
}
