/*
 * Builds a refresh request for the given receivers and sends it, reporting success only when the
 * reply header code is 200, plus any error text.
 */
package com.velrito.witty.net.websocket

import com.velrito.witty.manager.other.model.RefreshModel
import com.velrito.witty.net.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.sendRefresh(refresh: RefreshModel, receivers: List<String>, completion: (Boolean, String?) -> Unit) {
    val request = WSRequestFactory.createRequestForRefresh(refresh, id, receivers)
    send(request) { response ->
        val success = response.header?.code == 200
        completion(success, response.header?.error)
    }
}
