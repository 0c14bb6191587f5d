/*
 * Sends a room-sync package to the given receivers as a level 1 request; success means a 200
 * header code, and any error text is passed along.
 */
package com.velrito.witty.net.websocket

import com.velrito.witty.manager.room.RoomSyncPackage
import com.velrito.witty.net.websocket.core.WSRequestProvider

fun sendRoomSync(provider: WSRequestProvider<*>, roomSyncPackage: RoomSyncPackage, receivers: List<String>, completion: (Boolean, String?) -> Unit) = with(provider) {
    val request = WSRequestFactory.createRequestForRoomSync(roomSyncPackage, id, receivers)
    request.level = 1
    send(request) { response ->
        val success = response.header?.code == 200
        completion(success, response.header?.error)
    }
}
