/*
 * Builds the suspend reply handler for sharing a moment. If the reply carries a moment, it starts
 * a wallet refresh, broadcasts the changed moment over EventBus, and then gives the moment and
 * reward to the completion on Main. If there is no moment, the completion gets only the reply's
 * failure.
 */
package com.velrito.witty.manager.moment

import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.BehaviorReward
import com.velrito.witty.net.http.response.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

internal fun shareMomentBlock(completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit): suspend (ApiResult<UpdateMomentResult>) -> Unit = { result ->
    val momentModel = result.success?.moment
    if (momentModel != null) {
        //分享成功 钱包信息有变 需要更新
        walletManager.updateWallet(GlobalScope) { _, _ -> }
        // The broadcast goes out before the completion runs, on the reply's thread, so subscribers
        // may see the change before the caller does.
        EventBus.getDefault().post(Event("event_moment_info_changed", momentModel))
        withContext(Dispatchers.Main) {
            completion(momentModel, result.success?.reward, null)
        }
    } else {
        withContext(Dispatchers.Main) {
            completion(null, null, result.failure)
        }
    }
}
