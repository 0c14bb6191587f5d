package com.velrito.witty.manager.moment

import com.velrito.witty.common.Event
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.BlankModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Handles the result of `MomentManager.deleteMoment` — posts the
 * deleted-moment event on success and invokes [completion] on the main
 * thread. Call from a coroutine.
 */
internal fun deleteMomentBlock(
    momentId: String,
    completion: (Boolean, String?) -> Unit,
): suspend (ApiResult<BlankModel>) -> Unit = { result ->
    val success = result.isSuccess
    // The event carries only the id and is posted on the caller's thread, before completion runs
    // on the main thread.
    if (success) EventBus.getDefault().post(Event("event_moment_deleted", momentId))
    withContext(Dispatchers.Main) { completion(success, result.failure?.localizedDescription) }
}
