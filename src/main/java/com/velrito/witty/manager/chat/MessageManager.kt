/*
 * Keeps one account's chat messages consistent across the local database, the websocket and the
 * UI. Outgoing messages are stamped, stored and announced on a background queue, then uploaded if
 * needed and sent over the socket, with their status written back when the send completes.
 * Incoming socket events arrive through EventBus and are deduplicated, filtered, stored, grouped
 * per session and announced. Revokes, reads, exchanges and timed burns are applied to stored
 * messages. In-flight messages sit in a shared map, locked on writeQueue, so every read path
 * returns the live object instead of the stored copy.
 */
package com.velrito.witty.manager.chat

import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.db.Database
import com.velrito.witty.db.deleteDestroyedMessages
import com.velrito.witty.db.deleteMessages
import com.velrito.witty.db.getLastMessage
import com.velrito.witty.db.getMessage
import com.velrito.witty.db.getMessages
import com.velrito.witty.db.getNormalMessages
import com.velrito.witty.db.insert
import com.velrito.witty.db.searchMessages
import com.velrito.witty.db.update
import com.velrito.witty.db.updateMessageMedia
import com.velrito.witty.manager.account.sessionManager
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.media.MediaUploader
import com.velrito.witty.manager.other.PushBlocker
import com.velrito.witty.model.chat.ATSomeOne
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.MessageType
import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.model.chat.needUpload
import com.velrito.witty.net.websocket.burn
import com.velrito.witty.net.websocket.read
import com.velrito.witty.net.websocket.revoke
import com.velrito.witty.net.websocket.revokeAllMessage
import com.velrito.witty.net.websocket.send
import com.velrito.witty.net.websocket.model.MessageROModel
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One instance exists per account id. It registers itself on EventBus when constructed, so deinit
 * must be called before it is dropped.
 */
class MessageManager(val id: String) {

    private val db = Database.INSTANCE.accountStore
    /**
     * Blocks messages per session for this account; receive consults it, and deinit releases it.
     */
    private val pushBlocker = PushBlocker(id)
    /**
     * Maps message id to the live MessageModel while a send is in flight. It is only touched under
     * synchronized(writeQueue). Entries are removed only after a successful socket send, so a
     * message whose upload or send failed stays here.
     */
    private val sendingMessageDic = hashMapOf<String, MessageModel>()
    /**
     * Every send(message, session) posts its whole stamping, insert and dispatch sequence here, so
     * that work happens off the caller's thread.
     */
    private val sendingQueue by lazy { DispatchQueue("MessageManager/sendingQueue") }
    /**
     * No work is posted to this queue in this class. It serves only as the monitor object guarding
     * sendingMessageDic, and the lazy delegate creates it on first lock.
     */
    private val writeQueue by lazy { DispatchQueue("MessageManager/writeQueue") }
    /**
     * Holds delayed burn tasks from subscribeBurnMessage; deinit cleans it up so pending burns
     * stop firing.
     */
    private val burnQueue by lazy { DispatchQueue("MessageManager/burnQueue") }
    /**
     * Records ids revoked before the message itself has arrived. Key and value are the same id;
     * receive drops the matching message and removes the entry.
     */
    private val revokeMessageIdDic = hashMapOf<String, String>()
    private val messageFilter = MessageFilter()

    init {
        EventBus.getDefault().register(this)
    }


    /**
     * Call order matters: the push blocker and pending burns are torn down before this instance
     * stops receiving socket events.
     */
    fun deinit() {
        pushBlocker.deinit()
        burnQueue.cleanupQueue()
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING runs the handler on the thread that posted the event, so the database work below
     * runs on the socket's posting thread, not the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "WSPackageIntent/NORMAL_MESSAGE" -> {
                receiveMessagesFromSocket(event)
            }
            "WSPackageIntent/OPERATION_MESSAGE" -> {
                operationMessageFromSocket(event)
            }
            else -> {}
        }
    }


    /**
     * The cast checks only that obj1 is a List, because generics are erased. Any other payload
     * makes this a no-op.
     */
    fun receiveMessagesFromSocket(event: Event) {
        (event.obj1 as? List<MessageModel>)?.let { list ->
            receive(list)
        }
    }


    fun operationMessageFromSocket(event: Event) {
        (event.obj1 as? List<MessageROModel>)?.let { list ->
            for (model in list) {
                when (model.type) {
                    1 -> {
                        //revoke message
                        val message = db.getMessage(model.messageId)
                        if (message != null) {
                            delete(listOf(message))
                        } else {
                            revokeMessageIdDic[model.messageId] = model.messageId
                        }
                    }
                    2 -> {
                        //deleteAll message
                        val messages = db.getMessages(model.sessionId, null)
                        // Removes every stored message of the session not sent from this account
                        // (source != 0). The null count is passed straight to the database query.
                        delete(messages.filter { it.source != 0 })
                    }
                    3 -> {
                        //read message
                        val message = db.getMessage(model.messageId)
                        message?.let {
                            // update stores 1 as the read time only if readTime is still 0, then
                            // timeToBurn runs immediately instead of waiting for a scheduled burn.
                            update(message, 1)
                            timeToBurn(it)
                        }
                    }
                    4 -> {
                        //exchange
                        val message = db.getMessage(model.messageId)
                        message?.let {
                            // The server-supplied time becomes the read time, but only when the
                            // message has none yet. If destroy > 0, update also schedules the burn
                            // from it.
                            model.time?.let {
                                update(message, it)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads a page of stored messages and swaps in any in-flight copy, so status changes made by
     * send stay visible. The first message whose sendTime equals session.atTime is highlighted and
     * atTime is reset to 0. For example, atTime 5000 highlights the message sent at 5000, and
     * later pages highlight nothing.
     */
    fun getMessages(session: SessionModel, startTime: Long? = null, count: Int? = 30): MutableList<MessageModel> {
        val list = db.getMessages(session.id, count, soonerThanTime = null, startTime = startTime)
        for ((i, model) in list.withIndex()) {
            synchronized(writeQueue) { sendingMessageDic[model.id] }?.let {
                list[i] = it
                if (model.sendTime == session.atTime) {
                    session.atTime = 0
                    it.appearance.showHighlighted = true
                }
            } ?: kotlin.run {
                if (model.sendTime == session.atTime) {
                    session.atTime = 0
                    model.appearance.showHighlighted = true
                }
            }
        }
        return list
    }


    fun getDividerMessage(session: SessionModel, time: Long): MessageModel? {
        // Asks for a single message bounded by time and returns null when the session has none.
        return db.getMessages(session.id, 1, null, null, time).firstOrNull()
    }

    fun getHistoryMessages(
        sessionId: String,
        soonerThanTime: Long,
        count: Int = 30,
        messageTypes: List<Int>? = null
    ): MutableList<MessageModel> {
        // Same in-flight swap as getMessages, but paging backwards before soonerThanTime,
        // optionally restricted to messageTypes, with no @ highlighting.
        val list = db.getMessages(sessionId, count, messageTypes, soonerThanTime)
        for ((i, model) in list.withIndex()) {
            synchronized(writeQueue) { sendingMessageDic[model.id] }?.let {
                list[i] = it
            }
        }
        return list
    }


    fun getNormalMessages(
        sessionId: String,
        soonerThanTime: Long,
        count: Int = 30,
        messageTypes: List<Int>? = null
    ): MutableList<MessageModel> {
        // Identical to getHistoryMessages except that it uses the database's normal-messages
        // query.
        val list = db.getNormalMessages(sessionId, count, messageTypes, soonerThanTime)
        for ((i, model) in list.withIndex()) {
            synchronized(writeQueue) { sendingMessageDic[model.id] }?.let {
                list[i] = it
            }
        }
        return list
    }


    fun searchMessages(text: String?, index: Int, sessionId: String): List<MessageModel> {
        // A null query returns an empty list without touching the database.
        return text?.let { db.searchMessages(it, index, sessionId) } ?: arrayListOf()
    }


    /**
     * Core send path. The other send overloads, resend, forward and the join or info helpers all
     * end up here. The completion runs on the main thread with the message on success, or false
     * and null on failure.
     */
    fun send(
        message: MessageModel,
        session: SessionModel,
        syncStatus: Boolean = true,
        completion: ((Boolean, MessageModel?) -> Unit)? = null
    ) {
        // These are read on the caller's thread before posting, so the values copied onto the
        // message are those at call time.
        val anonymous = session.anonymous
        val destroy = session.destroy
        val urgent = session.urgent
        sendingQueue.postRunnable {
            // Source 0 and sender = id mark the message as this account's own, which
            // revokeAllMessage and case 2 of the socket operations rely on.
            message.source = 0
            message.sender = id
            message.senderName = session.senderName
            message.senderAvatar = session.senderAvatar
            message.sessionId = session.id
            message.sessionType = session.type
            message.status = 0

            // resend and forward pass false, so the copied message keeps its own anonymous,
            // destroy and urgent flags instead of the session's.
            if (syncStatus) {
                message.anonymous = anonymous
                message.destroy = destroy
                message.urgent = urgent
            }

            // The row is written with status 0; status 1 exists only in memory until the socket
            // result writes 2 or 0 to the database.
            db.insert(message)
            message.status = 1
            val messages = listOf(message)
            notifyAddMessages(messages, session.id)
            sessionManager.addSessionMessages(session.id, messages)

            // From here on, readers of the history get this live object instead of the stored row.
            synchronized(writeQueue) {
                sendingMessageDic[message.id] = message
            }

            if (needUpload(message)) {
                MediaUploader.INSTANCE.uploadMessage(message) { uploadSuccess ->
                    if (uploadSuccess) {
                        // After a successful upload the send time is restamped and an exchange
                        // event is posted, so listeners can reposition the message before its
                        // media is persisted.
                        message.sendTime = Date().getTrueTime()
                        notifyExchangeMessage(message, message.sessionId)
                        db.updateMessageMedia(message)
                        checkAndSend(message, session) { success ->
                            message.status = if (success) 2 else 0
                            db.update(message.id, message.status)
                            if (success) {
                                synchronized(writeQueue) {
                                    // Only a successful send leaves the in-flight map and updates
                                    // the session's summary message.
                                    sendingMessageDic.remove(message.id)
                                }
                                sessionManager.session(session.id, message)
                            }
                            DispatchQueue.main.post {
                                completion?.invoke(success, if (success) message else null)
                            }
                        }
                    } else {
                        // Upload failure sets status 0 in memory only. The database row and the
                        // in-flight entry are left as they are.
                        message.status = 0
                        DispatchQueue.main.post {
                            completion?.invoke(false, null)
                        }
                    }
                    message.sessionId = session.id
                }
            } else {
                checkAndSend(message, session) { success ->
                    message.status = if (success) 2 else 0
                    db.update(message.id, message.status)
                    if (success) {
                        synchronized(writeQueue) {
                            sendingMessageDic.remove(message.id)
                        }
                        sessionManager.session(session.id, message)
                    }
                    DispatchQueue.main.post {
                        completion?.invoke(success, if (success) message else null)
                    }
                }
                message.sessionId = session.id
            }
        }
    }


    // @return the filter error, or null when the message was sent
    fun send(
        text: String,
        ats: List<ATSomeOne>? = null,
        session: SessionModel,
        completion: ((Boolean, MessageModel?) -> Unit)? = null
    ): MessageError? {
        // A filter error is shown as a toast on the main thread and returned; nothing is queued
        // and no send event is posted.
        messageFilter.check(text, session)?.also {
            DispatchQueue.main.post {
                appContext.toast(it.sendingDescription)
            }
            return it
        }
        send(
            message = MessageFactory.create(text, ats, session),
            session = session,
            completion = completion
        )
        // Posted as soon as the message is queued, before any network result.
        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
        return null
    }


    // @return true send, false no send
    fun send(
        medias: List<MediaModel>,
        session: SessionModel,
        completion: ((Boolean, MessageModel?) -> Unit)? = null
    ): Boolean {
        var bol = true
        // Media of types 1 and 2 are merged into one message only when there are at least two of
        // them. Example: types [1, 2, 3] send one combined message plus one message for type 3,
        // while [1, 3] sends two separate messages.
        val mixMedias = medias.filter { it.type == 1 || it.type == 2 }
        val otherMedias = medias.filter { it.type != 1 && it.type != 2 }
        val sendMedias =
            if (mixMedias.size > 1) {
                send(
                    message = MessageFactory.create(mixMedias, session),
                    session = session,
                    completion = completion
                )
                otherMedias
            } else medias
        for (media in sendMedias) {
            val error = messageFilter.check(media)
            // A rejected media item makes the result false but does not stop the others from being
            // sent.
            if (error != null) {
                DispatchQueue.main.post { appContext.toast(error.sendingDescription) }
                bol = false
                continue
            }
            // Type 0 items are skipped without changing the returned value.
            if (media.type != 0) {
                send(
                    message = MessageFactory.create(media, session),
                    session = session,
                    completion = completion
                )
            }
        }
        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
        return bol
    }

    /**
     * Multi-session send. Media are sent once to the first session, and each message that succeeds
     * there is forwarded to the remaining sessions. The completion fires once per message sent to
     * the first session.
     */
    fun send(
        medias: List<MediaModel>,
        sessions: List<SessionModel>,
        completion: ((Boolean) -> Unit)? = null
    ): Boolean {
        if (sessions.isEmpty()) {
            // With no sessions, the completion runs synchronously on the caller's thread.
            completion?.invoke(false)
            return false
        }

        if (sessions.size == 1)
            return send(medias, sessions.first(), completion = { b, _ -> completion?.invoke(b) })

        // A copy is made so the caller's list is not modified when the first session is removed.
        val rewireSessions = ArrayList(sessions)
        val session = rewireSessions.first()
        rewireSessions.removeAt(0)
        return send(medias, session) { success, msg ->
            if (success && msg != null) {
                forward(listOf(msg), rewireSessions)
            }
            completion?.invoke(success)
        }
    }


    /**
     * Posts a warning message through the normal send path, then announces the send.
     */
    fun sendJoinCircle(target: String, inviter: String?, isStranger: Boolean, session: SessionModel) {
        send(
            MessageFactory.createWarningMessage(
                "有人加入了群聊",
                target,
                inviter,
                if (isStranger) "true" else null,
                0,
                session
            ),
            session
        )
        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
    }

    /**
     * Same body as sendJoinCircle, sending the same warning message.
     */
    fun sendJoinInterest(target: String, inviter: String?, isStranger: Boolean, session: SessionModel) {
        send(
            MessageFactory.createWarningMessage(
                "有人加入了群聊",
                target,
                inviter,
                if (isStranger) "true" else null,
                0,
                session
            ),
            session
        )
        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
    }


    /**
     * Creates a local info message that never goes to the socket. It is marked status 2 directly,
     * stored only when inDB is true, and added to the session summary only when important.
     */
    fun send(
        info: String,
        describe: String? = null,
        important: Boolean = false,
        type: Int = 0,//1: revoked text message
        inDB: Boolean = true,
        session: SessionModel
    ) {
        val message = MessageFactory.createInfoMessage(info, describe, important, type, session)
        message.status = 2
        if (inDB)
            db.insert(message)
        val messages = listOf(message)
        notifyAddMessages(messages, session.id)
        if (important)
            sessionManager.addSessionMessages(session.id, messages)
    }


    /**
     * Same as an important info message, but it goes through the full send path and socket.
     */
    fun sendInfoToTarget(target: String, session: SessionModel) {
        send(MessageFactory.createInfoMessage(target, null, true, 0, session), session)
        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
    }

    /**
     * Keeps the first occurrence of each id. Messages from blocked sessions, messages whose ids
     * were revoked in advance, and destroyed messages are dropped. The rest are marked status 3
     * and source 1 and inserted one by one.
     */
    fun receive(messages: List<MessageModel>) {
        val receivedList = mutableListOf<MessageModel>()
        val distinctMessageIds = hashSetOf<String>()
        val distinctMessages = arrayListOf<MessageModel>()
        for (m in messages) if (distinctMessageIds.add(m.id)) distinctMessages.add(m)
        for (message in distinctMessages) {
            if (pushBlocker.isBlockedMessage(message.sessionId))
                continue
            //消息与撤销的消息ID 一致，那就清除消息即可
            if (revokeMessageIdDic[message.id] != null) {
                revokeMessageIdDic.remove(message.id)
                continue
            }
            if (message.isDestroyed())
                continue

            message.status = 3
            message.source = 1 //as other's message
            receivedList.add(message)
            db.insert(message)
        }

        // Sorting before grouping keeps each session's list in send-time order.
        receivedList.sortBy { it.sendTime }
        val distinctGroupsMessagesForSessionId = mutableMapOf<String, MutableList<MessageModel>>()
        for (message in receivedList) {
            (distinctGroupsMessagesForSessionId.getOrPut(message.sessionId) {
                arrayListOf()
            }).add(message)
        }

        // 消息会话概要
        val distinctMessageSetForSessionId = mutableMapOf<String?, MutableList<MessageModel>>()
        for (message in receivedList) {
            (distinctMessageSetForSessionId.getOrPut(if (MessageType.isNormal(message.type)) message.sessionId else null) {
                arrayListOf()
            }).add(message)
        }
        for (sessionId in distinctGroupsMessagesForSessionId.keys) {
            distinctGroupsMessagesForSessionId[sessionId]?.let {
                if (it.isNotEmpty())
                    notifyAddMessages(it, sessionId)
            }
            distinctMessageSetForSessionId[sessionId]?.also {
                if (it.isNotEmpty())
                    sessionManager.addSessionMessages(sessionId, it)
            }
        }
    }


    fun resend(message: MessageModel, session: SessionModel) {
        // The old copy is deleted first, firing delete events, and then the same object is stored
        // again with a new send time. Passing syncStatus false keeps its original flags.
        delete(arrayListOf(message))
        message.sendTime = Date().getTrueTime()
        send(message, session, syncStatus = false)
    }


    fun forward(messages: List<MessageModel>, sessions: List<SessionModel>) {
        rewire(messages, sessions)
    }

    /**
     * Sessions form the outer loop, so every message reaches the first session before any reaches
     * the second. Each copy is sent as its own message.
     */
    private fun rewire(messages: List<MessageModel>, sessions: List<SessionModel>) {
        if (messages.isEmpty()) {
            DispatchQueue.main.post {
                appContext.toast("转发的消息数量不能为0条")
            }
            return
        }
        // Between 1 and 30 messages are accepted. Each message of the list is copied to each
        // session, in order.
        if (messages.size > 30) {
            DispatchQueue.main.post {
                appContext.toast("转发的消息数量不能超过${30}条")
            }
            return
        }
        for (sessionModel in sessions) {
            for (message in messages) {
                val newMessage = MessageFactory.copy(message, sessionModel)
                send(newMessage, sessionModel, syncStatus = false)
            }
        }
    }


    /**
     * Deleted from the database in a single call, then announced per session. One global delete
     * event carries the full list. An empty list still triggers the database call and the global
     * event.
     */
    fun delete(messages: List<MessageModel>) {
        val ids = messages.map { it.id }
        db.deleteMessages(ids)
        val sessionMessages = mutableMapOf<String, MutableList<MessageModel>>()
        for (m in messages) (sessionMessages.getOrPut(m.sessionId) { arrayListOf() }).add(m)
        for ((sessionId, list) in sessionMessages) {
            notifyDeleteMessages(list, sessionId)
            sessionManager.delSessionMessages(sessionId, list)
        }
        EventBus.getDefault().post(Event(EVENT_DELETE_MESSAGE, messages))
    }


    /**
     * After the bulk delete, a session's cached last message is reloaded when it is missing or
     * carries a nonzero destroy value, since that row may now be gone.
     */
    fun deleteDestroyedMessages(sessions: List<SessionModel>) {
        db.deleteDestroyedMessages(sessions.map { it.id })
        for (session in sessions) {
            val lastMessage = session.lastMessage
            if (lastMessage == null || lastMessage.destroy != 0)
                session.lastMessage = db.getLastMessage(session.id)
        }
    }


    /**
     * On success the message is removed locally and replaced by an info message. For text messages
     * the original content is kept as its description with type 1.
     */
    fun revoke(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
        revoke(socketProvider, message, session) { success ->
            if (success) {
                delete(listOf(message))
                val content = if (message.type == MessageType.TEXT) message.content else null
                val messageType = if (message.type == MessageType.TEXT) 1 else 0
                send("你撤回了一条消息", content, type = messageType, session = session)
            }
            DispatchQueue.main.post {
                completion.invoke(success)
            }
        }
    }

    /**
     * Deletes only this account's own messages (source 0), the counterpart of socket operation 2,
     * which deletes the other side's.
     */
    fun revokeAllMessage(session: SessionModel, completion: (Boolean) -> Unit) {
        revokeAllMessage(socketProvider, session) { success ->
            if (success) {
                val messages = db.getMessages(session.id, null).filter { it.source == 0 }
                delete(messages)
                send("你撤回了所有消息", session = session)
            }
            DispatchQueue.main.post {
                completion.invoke(success)
            }
        }
    }


    /**
     * The read time is written only the first time, and only then is it announced, stored and,
     * where applicable, reported. Any later call with destroy > 0 just schedules a burn again.
     */
    fun update(message: MessageModel, readTime: Long) {
        // A read receipt is sent only for the other side's messages (source 1) that have a
        // positive destroy value and are not yet destroyed.
        val tellReadable = !(message.destroy <= 0 || message.isDestroyed() || message.source != 1)
        if (message.readTime == 0L) {
            message.readTime = readTime
            notifyUpdateMessage(message, message.sessionId)
            sessionManager.updateSessionMessage(message.sessionId, message)
            db.update(message.id, message.readTime)
            if (tellReadable)
                tellRead(message, message.readTime)
        }
        if (message.destroy > 0)
            subscribeBurnMessage(message)
    }


    /**
     * In session types 4 and 5 a burned message is deleted outright; in other types only a burn
     * event is posted. A burn notice goes to the socket only for the other side's messages, and
     * only if the session is known.
     */
    private fun timeToBurn(message: MessageModel) {

        if (message.sessionType == 5 || message.sessionType == 4) {
            delete(arrayListOf(message))
        } else {
            notifyBurnMessage(message, message.sessionId)
        }

        if (message.source == 1) {//消息为对方发来的,而不是自己
            sessionManager.getSession(message.sessionId)?.let {
                burn(socketProvider, message, it) {}
            }
        }
    }

    private fun tellRead(message: MessageModel,time: Long) {
        sessionManager.getSession(message.sessionId)?.let {
            read(socketProvider, message, it, time) {}
        }
    }

    /**
     * Needs both a destroy value and a read time. Example: readTime 10000 and destroy 5 give an
     * expiry of 15000. At time 12000 the burn runs after 3010. If the expiry has already passed,
     * nothing is scheduled.
     */
    fun subscribeBurnMessage(message: MessageModel) {
        if (message.destroy > 0 && message.readTime != 0L) {
            val delay = message.readTime + message.destroy * 1000 - Date().getTrueTime()
            if (delay > 0)
                burnQueue.postRunnable({
                    timeToBurn(message)
                }, delay + 10)
        }
    }

    /**
     * Every session type sends through networkSend. For type 1, the message's @ list is also sent
     * separately, with its result ignored, so the completion reflects only the message send.
     */
    private fun checkAndSend(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
        when (session.type) {
            0, 3, 5 -> {
                networkSend(message, session, completion)
            }
            1 -> {
                networkSend(message, session, completion)
                // also send the @ mentions of the message
                message.atArray?.let {
                    send(socketProvider, session, it) {
                    }
                }
            }
            else -> {
                networkSend(message, session, completion)
            }
        }
    }

    private fun networkSend(
        message: MessageModel,
        session: SessionModel,
        completion: (Boolean) -> Unit
    ) {
        send(socketProvider, message, session, completion)
    }

    /**
     * Each add or delete notice is followed by a session_message_changed event for the same
     * session. The burn, update and exchange notices below do not post one.
     */
    private fun notifyAddMessages(addMessages: List<MessageModel>, sessionId: String) {
        EventBus.getDefault().post(Event("MESSAGE_LIST_ADD", sessionId, addMessages))
        notifySessionMessageChanged(sessionId)
    }

    private fun notifyDeleteMessages(deleteMessages: List<MessageModel>, sessionId: String) {
        EventBus.getDefault().post(Event("MESSAGE_LIST_DELETE", sessionId, deleteMessages))
        notifySessionMessageChanged(sessionId)
    }

    private fun notifyBurnMessage(burnMessage: MessageModel, sessionId: String) {
        EventBus.getDefault().post(Event("MESSAGE_BURN", sessionId, burnMessage))
    }

    private fun notifyUpdateMessage(updateMessage: MessageModel, sessionId: String) {
        EventBus.getDefault().post(Event("MESSAGE_UPDATE", sessionId, updateMessage))
    }

    private fun notifyExchangeMessage(exchangeMessage: MessageModel, sessionId: String) {
        EventBus.getDefault().post(Event("MESSAGE_EXCHANGE", sessionId, exchangeMessage))
    }

    fun notifySessionMessageChanged(sessionId: String) {
        EventBus.getDefault().post(Event("session_message_changed", sessionId))
    }

    fun notifyQuitSession(sessionId: String) {
        EventBus.getDefault().post(Event("session_quit", sessionId))
    }

    /**
     * Keys for the global events posted after queuing a send and after any delete.
     */
    companion object {
        const val EVENT_SEND_MESSAGE = "event_send_message"
        const val EVENT_DELETE_MESSAGE = "event_delete_message"
    }
}
