/*
 * Provides one send function per kind of chat message and remote operation. Each runs inside
 * with(provider), so send and id resolve against the given provider. Messages, revokes and
 * screenshots go to sessionManager.getReceiver(session), while burn and read go back to the
 * message's sender alone. Every completion gets true only when the response header code is 200,
 * and a missing header counts as failure.
 */
package com.velrito.witty.net.websocket

import com.velrito.witty.manager.account.sessionManager
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.net.websocket.core.WSRequestProvider

fun send(provider: WSRequestProvider<*>, message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) = with(provider) {
    val receiver = sessionManager.getReceiver(session)
    send(WSRequestFactory.createRequestForMessage(message, session, receiver)) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun send(provider: WSRequestProvider<*>, atYou: SessionModel, receivers: List<String>, completion: (Boolean) -> Unit) = with(provider) {

}

fun revoke(provider: WSRequestProvider<*>, message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) = with(provider) {
    val receiver = sessionManager.getReceiver(session)
    val request = WSRequestFactory.createRequestForRemoteOperation(1, message, session, receivers = receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun revokeAllMessage(provider: WSRequestProvider<*>, session: SessionModel, completion: (Boolean) -> Unit) = with(provider) {
    val receiver = sessionManager.getReceiver(session)
    // Revoke-all has no single message, so it passes a default-constructed MessageModel. The
    // operation's message id and push id then come from that blank model.
    val request = WSRequestFactory.createRequestForRemoteOperation(2, MessageModel(), session, receivers = receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun burn(provider: WSRequestProvider<*>, message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) = with(provider) {
    // Burn notifies only the original sender, not the whole session.
    val receiver = listOf(message.sender)
    val request = WSRequestFactory.createRequestForRemoteOperation(3, message, session, receivers = receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun read(provider: WSRequestProvider<*>, message: MessageModel, session: SessionModel, time: Long, completion: (Boolean) -> Unit) = with(provider) {
    val receiver = listOf(message.sender)
    // The read time is passed positionally, between session and receivers.
    val request = WSRequestFactory.createRequestForRemoteOperation(4, message, session, time, receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun screenshot(provider: WSRequestProvider<*>, session: SessionModel, completion: (Boolean) -> Unit) = with(provider) {
    val receiver = sessionManager.getReceiver(session)
    // id is sent as the sender of the screenshot notice.
    val request = WSRequestFactory.createRequestForScreenshot(session, id, receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}
