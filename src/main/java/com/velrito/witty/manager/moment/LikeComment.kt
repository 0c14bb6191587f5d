/*
 * Builds a suspend handler that turns a like-comment result into a main-thread completion call. A
 * result carrying a moment posts a moment-changed event first, then passes the moment and reward.
 */
package com.velrito.witty.manager.moment

import com.velrito.witty.common.Event
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.BehaviorReward
import com.velrito.witty.net.http.response.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Handles the result of `MomentManager.likeComment`. Call from a
 * coroutine to complete its side effects.
 */
internal fun likeCommentBlock(
    completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit,
): suspend (ApiResult<UpdateMomentResult>) -> Unit = { result ->
    val updated = result.success?.moment
    if (updated != null) {
        EventBus.getDefault().post(Event("event_moment_info_changed", updated))
        withContext(Dispatchers.Main) { completion(updated, result.success?.reward, null) }
    } else {
        // Reached when there is no success or it has no moment, so completion gets only the
        // failure, which may itself be null.
        withContext(Dispatchers.Main) { completion(null, null, result.failure) }
    }
}
