/*
 * Handles the result of publishing a moment. If the result carries a moment, it requests a wallet
 * update, posts an "event_moment_added" event with the moment, and reports the moment and the
 * reward. Otherwise it reports only the failure. The completion always runs on the main
 * dispatcher.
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

/**
 * Success is judged by a non-null moment alone, so the reward may still be null.
 */
internal suspend fun publishMomentResult(result: ApiResult<UpdateMomentResult>, completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit) {
    val res = result.success
    if (res?.moment != null) {
        walletManager.updateWallet(GlobalScope, sendMomentWalletCallback)
        EventBus.getDefault().post(Event("event_moment_added", res.moment))
        withContext(Dispatchers.Main) {
            completion(res.moment, res.reward, null)
        }
    } else {
        withContext(Dispatchers.Main) {
            completion(null, null, result.failure)
        }
    }
}
