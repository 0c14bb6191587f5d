/*
 * Stores any family returned by the API, announces the change to refresh listeners and the event
 * bus, then calls back on the main thread.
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

internal suspend fun FamilyManager.deleteMemberBlock(
    family: FamilyModel,
    completion: (Boolean, String?) -> Unit,
    result: ApiResult<*>
) {
    result.success?.let {
        // A payload that is not a FamilyModel throws here and skips every later step.
        this.update(it as FamilyModel)
    }

    // Sent for failures too, using the family passed in.
    refreshCenter.sendRefresh(family, RefreshAction.UPDATE)

    EventBus.getDefault().post(Event("event_family_info_changed", family))

    withContext(Dispatchers.Main) {
        completion(result.isSuccess, result.failure?.localizedDescription)
    }
}
