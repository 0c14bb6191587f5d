/*
 * Applies a family API result by caching any returned family and broadcasting the change twice,
 * then reports back on the main thread.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.refreshCenter
import com.velrito.witty.manager.other.RefreshAction
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.net.http.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

internal suspend fun FamilyManager.deleteManagerBlock(
    family: FamilyModel,
    completion: (Boolean, String?) -> Unit,
    result: ApiResult<*>
) {
    result.success?.let {
        // Any other payload type throws ClassCastException, so completion is never called.
        this.update(it as FamilyModel)
    }

    // Runs even on failure and sends the argument, not the returned family.
    refreshCenter.sendRefresh(family, RefreshAction.UPDATE)

    EventBus.getDefault().post(Event("event_family_info_changed", family))

    withContext(Dispatchers.Main) {
        completion(result.isSuccess, result.failure?.localizedDescription)
    }
}
