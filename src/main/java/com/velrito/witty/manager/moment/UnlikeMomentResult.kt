/*
 * Builds the suspend reply handler for unliking a moment. A returned moment is broadcast as
 * changed over EventBus, then passed with any reward to the completion on Main. If no moment comes
 * back, the completion receives only the failure.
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

internal fun unlikeMomentBlock(completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit): suspend (ApiResult<UpdateMomentResult>) -> Unit = { result ->
    val momentModel = result.success?.moment
    if (momentModel != null) {
        EventBus.getDefault().post(Event("event_moment_info_changed", momentModel))
        withContext(Dispatchers.Main) {
            completion(momentModel, result.success?.reward, null)
        }
    } else {
        // The failure is taken from the reply as is, so a reply with neither a moment nor a
        // failure gives the completion three nulls.
        withContext(Dispatchers.Main) {
            completion(null, null, result.failure)
        }
    }
}
