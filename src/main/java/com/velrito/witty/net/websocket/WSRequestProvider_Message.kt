package com.velrito.witty.net.websocket

import com.velrito.witty.manager.account.sessionManager
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.net.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.send(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
    // Receivers come from the session, while burn and read go only to the message's sender.
    val receiver = sessionManager.getReceiver(session)
    send(WSRequestFactory.createRequestForMessage(message, session, receiver)) {
        // Failure is any code other than 200, or no header at all.
        val success = it.header?.code == 200
        completion(success)
    }
}

fun WSRequestProvider<*>.send(atYou: SessionModel, receivers: List<String>, completion: (Boolean) -> Unit) {

}

fun WSRequestProvider<*>.revoke(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
    val receiver = sessionManager.getReceiver(session)
    val request = WSRequestFactory.createRequestForRemoteOperation(1, message, session, receivers = receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun WSRequestProvider<*>.revokeAllMessage(session: SessionModel, completion: (Boolean) -> Unit) {
    val receiver = sessionManager.getReceiver(session)
    // No single message is targeted, so a new MessageModel is passed, and its default id becomes
    // the body and request id.
    val request = WSRequestFactory.createRequestForRemoteOperation(2, MessageModel(), session, receivers = receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun WSRequestProvider<*>.burn(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
    val receiver = listOf(message.sender)
    val request = WSRequestFactory.createRequestForRemoteOperation(3, message, session, receivers = receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun WSRequestProvider<*>.read(message: MessageModel, session: SessionModel, time: Long, completion: (Boolean) -> Unit) {
    val receiver = listOf(message.sender)
    // Here time is passed positionally, so receiver must follow it.
    val request = WSRequestFactory.createRequestForRemoteOperation(4, message, session, time, receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}

fun WSRequestProvider<*>.screenshot(session: SessionModel, completion: (Boolean) -> Unit) {
    val receiver = sessionManager.getReceiver(session)
    // getId() is sent as the sender of the screenshot notice.
    val request = WSRequestFactory.createRequestForScreenshot(session, getId(), receiver)
    send(request) {
        val success = it.header?.code == 200
        completion(success)
    }
}
