package com.velrito.witty.manager.chat

import com.velrito.witty.db.Database
import com.velrito.witty.db.getAllSessions
import com.velrito.witty.db.getLastMessage
import com.velrito.witty.db.getSession
import com.velrito.witty.db.getUnreadCount
import com.velrito.witty.db.insert
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.SessionModel

/**
 * The sessions of one account, kept in memory over its store, each with its last message and
 * unread count. MessageManager reports every message added, sent, changed or deleted here.
 */
class SessionManager(val id: String) {

    private val db = Database.INSTANCE.accountStore
    private val sessions = hashMapOf<String, SessionModel>()

    fun deinit() = synchronized(sessions) { sessions.clear() }

    // 登录后载入已存的会话
    fun welcome() = synchronized(sessions) {
        db.getAllSessions().forEach { sessions[it.id] = it }
    }

    fun getSession(sessionId: String): SessionModel? = synchronized(sessions) {
        sessions[sessionId] ?: db.getSession(sessionId)?.also {
            refresh(it)
            sessions[sessionId] = it
        }
    }

    /**
     * A message goes to the session's target: the other user of a one-to-one session, or the
     * group the server fans it out to.
     */
    fun getReceiver(session: SessionModel): List<String> = listOf(session.target)

    /**
     * A message for an unknown session creates and stores it. A session opened by another user's
     * message starts unread from the beginning.
     */
    fun addSessionMessages(sessionId: String, messages: List<MessageModel>) {
        val first = messages.firstOrNull() ?: return
        val session = getSession(sessionId) ?: synchronized(sessions) {
            val target = SessionModel.getTarget(sessionId, id, first.sessionType)
            SessionFactory.createSession(target, first.sessionType, id).also {
                it.id = sessionId
                if (first.source == 1) it.readTime = 0
                db.insert(it)
                sessions[sessionId] = it
            }
        }
        refresh(session)
    }

    // 消息发送成功
    fun session(sessionId: String, message: MessageModel) {
        getSession(sessionId)?.lastMessage = message
    }

    fun delSessionMessages(sessionId: String, messages: List<MessageModel>) {
        getSession(sessionId)?.let { refresh(it) }
    }

    fun updateSessionMessage(sessionId: String, message: MessageModel) {
        val session = getSession(sessionId) ?: return
        if (session.lastMessage?.id == message.id) session.lastMessage = message
    }

    private fun refresh(session: SessionModel) {
        session.lastMessage = db.getLastMessage(session.id)
        session.unread = db.getUnreadCount(session)
    }
}
