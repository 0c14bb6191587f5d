/*
 * Builds a suspend handler for a comment result. The handler succeeds only when both the moment
 * and the comment are present. On success it requests a wallet update, posts
 * "event_moment_info_changed" with the moment, and reports the moment, comment and reward. Any
 * other result reports only the failure, on the main dispatcher.
 */
package com.velrito.witty.manager.moment

import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.net.http.response.BehaviorReward
import com.velrito.witty.net.http.response.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Returns the handler instead of running it, with the completion captured inside.
 */
internal fun commentBlock(completion: (MomentModel?, CommentModel?, BehaviorReward?, ApiError?) -> Unit): suspend (ApiResult<UpdateMomentResult>) -> Unit = { result ->
    val res = result.success
    if (res?.moment != null && res.comment != null) {
        walletManager.updateWallet(GlobalScope, sendCommentWalletCallback)
        EventBus.getDefault().post(Event("event_moment_info_changed", res.moment))
        withContext(Dispatchers.Main) {
            completion(res.moment, res.comment, res.reward, null)
        }
    } else {
        withContext(Dispatchers.Main) {
            completion(null, null, null, result.failure)
        }
    }
}
