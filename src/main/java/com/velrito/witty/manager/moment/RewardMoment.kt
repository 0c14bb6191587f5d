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
 * Handles the result of `MomentManager.rewardMoment` — refreshes the
 * wallet, posts the moment-changed event, and invokes [completion] on the
 * main thread. Call from a coroutine.
 */
internal fun rewardMomentBlock(
    completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit,
): suspend (ApiResult<UpdateMomentResult>) -> Unit = { result ->
    val updated = result.success?.moment
    if (updated != null) {
        // The refresh is given GlobalScope and an empty callback, so it outlives the caller's
        // scope and its outcome is ignored here.
        walletManager.updateWallet(GlobalScope) { _, _ -> }
        EventBus.getDefault().post(Event("event_moment_info_changed", updated))
    }
    withContext(Dispatchers.Main) {
        // Fields pass through unfiltered, so completion may see a null moment alongside a null
        // failure.
        completion(result.success?.moment, result.success?.reward, result.failure)
    }
}
