/*
 * Sends an invite from its originator to its acceptor alone, then reports success when the
 * response header code is 200, along with the header's error text, which is null when the header
 * is absent.
 */
package com.velrito.witty.net.websocket

import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendInvite(invite: InviteModel, completion: (Boolean, String?) -> Unit) {
    val request = WSRequestFactory.createRequestForInvite(invite, invite.originator, listOf(invite.acceptor))
    send(request) {
        val error = it.header?.error
        val success = it.header?.code == 200
        completion(success, error)
    }
}
