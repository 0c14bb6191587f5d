/*
 * Builds the WSRequest objects that the provider extensions send over the WebSocket. Each
 * "/send-message" factory goes through the same chain: the payload goes into WSBodyContent, then a
 * WSBodyProp is made from body.id plus the sender and receivers, and the two are wrapped in
 * WSMessageBody, then WSMessageRequestData, then a WSRequest keyed by body.id. The receive, online
 * and offline requests instead take random UUIDs. The object holds no state, and the
 * remote-operation factory is the only one that reads the current account.
 */
package com.velrito.witty.net.websocket

import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.other.model.RefreshModel
import com.velrito.witty.manager.room.RoomSyncPackage
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.websocket.core.WSMessageRequestData
import com.velrito.witty.net.websocket.core.WSRequest
import com.velrito.witty.net.websocket.model.MessageROModel
import com.velrito.witty.net.websocket.model.WSReceiveData
import java.util.Date
import java.util.UUID

/**
 * Builds every WebSocket request. For "/send-message" the request id is the body's own random id
 * (the model id passed to the body is its push id), so no two requests share an id. The first
 * WSBodyContent argument differs per factory: 0 message, 1 remote operation and screenshot, 2
 * refresh, 11 room sync, 12 invite.
 */
object WSRequestFactory {

    /**
     * Builds the pull request for pending packages, with the receiver and the ids already read. It
     * gets a fresh random request id on every call and sets retryCallback, which no other factory
     * here sets.
     */
    fun createRequestForReceive(receiver: String, read: List<String>): WSRequest {
        val data = WSReceiveData(receiver, read)
        val request = WSRequest("/get-message", UUID.randomUUID().toString(), data)
        request.retryCallback = true
        return request
    }

    fun createRequestForRefresh(refresh: RefreshModel, sender: String, receivers: List<String>): WSRequest {
        // The refresh model's own id is passed as the body id argument. Level 1 is set below.
        val body = WSBodyContent(2, refresh, id = refresh.id)
        val prop = WSBodyProp(body.id, sender = sender, receiver = receivers)
        val messageBody = WSMessageBody(prop, body)
        val data = WSMessageRequestData(messageBody)
        val request = WSRequest("/send-message", body.id, data)
        request.level = 1
        return request
    }

    fun createRequestForMessage(message: MessageModel, session: SessionModel, receivers: List<String>): WSRequest {
        val senderName = message.senderName
        // session type 4 gets no notification
        val showNotification = if (session.type != 4) 1 else 0
        // After the payload, the positional arguments are session type, push id, notification
        // flag, sender name and a trailing null. For example, session type 2 gives flag 1 and type
        // 4 gives 0. No level is set here, unlike remote operations.
        val body = WSBodyContent(0, message, session.type, message.id, showNotification, senderName, null)
        val prop = WSBodyProp(body.id, sender = message.sender, receiver = receivers)
        val messageBody = WSMessageBody(prop, body)
        val data = WSMessageRequestData(messageBody)
        val request = WSRequest("/send-message", body.id, data)
        return request
    }

    fun createRequestForRemoteOperation(
            messageROType: Int,
            message: MessageModel,
            session: SessionModel,
            time: Long? = null,
            receivers: List<String>
    ): WSRequest {
        val account = accountManager.currentAccount
        // With no current account, owner falls back to an empty string, and the request is still
        // built with that as owner and sender.
        val owner = account?.id ?: ""
        // The type comes from the callers: revoke 1, revoke all 2, burn 3, read 4. time stays null
        // except for read.
        val mro = MessageROModel(message.id, session.target, owner, messageROType, time)
        // Remote operations pass notification flag 2 and take their push id from message.id.
        val body = WSBodyContent(1, mro, session.type, message.id, 2)
        val prop = WSBodyProp(body.id, sender = owner, receiver = receivers)
        val messageBody = WSMessageBody(prop, body)
        val data = WSMessageRequestData(messageBody)
        val request = WSRequest("/send-message", body.id, data)
        request.level = 1
        return request
    }

    fun createRequestForScreenshot(session: SessionModel, sender: String, receivers: List<String>): WSRequest {
        // One fresh UUID serves as both the operation's message id and the push id, since no
        // message backs a screenshot.
        val id = UUID.randomUUID().toString()
        // A screenshot is operation type 5, stamped with getTrueTime of the current date, and is
        // sent with notification flag 0.
        val mro = MessageROModel(id, session.target, sender, 5, getTrueTime(Date()))
        val body = WSBodyContent(1, mro, session.type, id, 0)
        val prop = WSBodyProp(body.id, sender = sender, receiver = receivers)
        val messageBody = WSMessageBody(prop, body)
        val data = WSMessageRequestData(messageBody)
        val request = WSRequest("/send-message", body.id, data)
        request.level = 1
        return request
    }

    fun createRequestForRoomSync(pkg: RoomSyncPackage, sender: String, receivers: List<String>): WSRequest {
        // pkg.rid is the push id; each sync still gets a request id of its own.
        val body = WSBodyContent(11, pkg, id = pkg.rid, isGoingToShowNotification = 0)
        val prop = WSBodyProp(body.id, sender = sender, receiver = receivers)
        val messageBody = WSMessageBody(prop, body)
        val data = WSMessageRequestData(messageBody)
        // Unlike the invite factory, no level is set, so room syncs keep WSRequest's default
        // level.
        return WSRequest("/send-message", body.id, data)
    }

    fun createRequestForInvite(invite: InviteModel, sender: String, receivers: List<String>): WSRequest {
        // Invites are sent with notification flag 0 and level 1, and the invite's id is passed as
        // the body id.
        val body = WSBodyContent(12, invite, id = invite.id, isGoingToShowNotification = 0)
        val prop = WSBodyProp(body.id, sender = sender, receiver = receivers)
        val messageBody = WSMessageBody(prop, body)
        val data = WSMessageRequestData(messageBody)
        val request = WSRequest("/send-message", body.id, data)
        request.level = 1
        return request
    }

    fun createRequestForOnline(id: String): WSRequest {
        // The prop id and the request id are two separate UUIDs. The body carries an empty
        // BlankModel with no receivers, and only the sender id matters. Offline below mirrors this
        // on "/user-offline".
        val bodyProp = WSBodyProp(UUID.randomUUID().toString(), sender = id, receiver = emptyList())
        val body = WSMessageBody(bodyProp, BlankModel())
        val data = WSMessageRequestData(body)
        val request = WSRequest("/user-online", UUID.randomUUID().toString(), data)
        request.level = 1
        return request
    }

    fun createRequestForOffline(id: String): WSRequest {
        val bodyProp = WSBodyProp(UUID.randomUUID().toString(), sender = id, receiver = emptyList())
        val body = WSMessageBody(bodyProp, BlankModel())
        val data = WSMessageRequestData(body)
        val request = WSRequest("/user-offline", UUID.randomUUID().toString(), data)
        request.level = 1
        return request
    }

}
