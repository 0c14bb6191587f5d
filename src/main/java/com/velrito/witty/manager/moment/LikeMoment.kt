/*
 * Builds a suspend handler for a like-moment result that succeeds only when the result has both a
 * moment and a like. It then posts a moment-changed event and, on the main thread, passes the
 * moment, like and reward.
 */
package com.velrito.witty.manager.moment

import com.velrito.witty.common.Event
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.model.moment.LikeModel
import com.velrito.witty.net.http.response.BehaviorReward
import com.velrito.witty.net.http.response.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Handles the result of `MomentManager.likeMoment`. Call from a coroutine
 * to complete its side effects.
 */
internal fun likeMomentBlock(
    completion: (MomentModel?, LikeModel?, BehaviorReward?, ApiError?) -> Unit,
): suspend (ApiResult<UpdateMomentResult>) -> Unit = { result ->
    val updated = result.success?.moment
    if (updated != null && result.success?.like != null) {
        EventBus.getDefault().post(Event("event_moment_info_changed", updated))
        withContext(Dispatchers.Main) {
            completion(updated, result.success?.like, result.success?.reward, null)
        }
    } else {
        // A moment with no like also lands here, so the moment is dropped and only the failure,
        // possibly null, is passed.
        withContext(Dispatchers.Main) { completion(null, null, null, result.failure) }
    }
}
