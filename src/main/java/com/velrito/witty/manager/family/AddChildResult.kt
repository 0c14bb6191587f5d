/*
 * Finishes an add-child request: it stores the family the server returned, if any, then sends a
 * refresh and a family-changed event for the family that was passed in, and reports success, the
 * new family and any error text.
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

suspend fun FamilyManager.addChildResult(
    family: FamilyModel,
    result: ApiResult<FamilyModel>,
    completion: (Boolean, FamilyModel?, String?) -> Unit
) {
    val newFamily = result.success
    if (newFamily != null) {
        update(newFamily)
    }
    refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
    EventBus.getDefault().post(Event("event_family_info_changed", family))
    // The callback runs on the main dispatcher after both notifications, even when the request
    // failed.
    withContext(Dispatchers.Main) {
        completion(result.isSuccess, newFamily, result.failure?.localizedDescription)
    }
}
