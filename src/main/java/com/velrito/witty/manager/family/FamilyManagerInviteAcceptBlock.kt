/*
 * Handles an invite API result by sending any invite with a non-empty acceptor over the socket. It
 * then reports the success flag, payload and failure text on the main thread.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.websocket.sendInvite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FamilyManager.inviteAcceptBlock(
    completion: (Boolean, Any?, String?) -> Unit,
    apiResult: ApiResult<*>
) {
    val model = apiResult.success as InviteModel?

    model?.let {

        // An empty acceptor or null payload skips the send, but completion still runs.
        if (it.acceptor.isNotEmpty()) {
            // The outcome of the socket send is ignored
            socketProvider.sendInvite(it) { _, _ -> }
        }
    }

    withContext(Dispatchers.Main) {
        completion(apiResult.isSuccess, apiResult.success, apiResult.failure?.localizedDescription)
    }
}
