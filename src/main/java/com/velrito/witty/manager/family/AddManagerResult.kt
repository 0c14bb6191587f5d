/*
 * Finishes an add-manager request the same way: it caches any returned family, sends a refresh and
 * a family-changed event for the passed-in family, then reports success and error text on the main
 * thread, without the new family.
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

suspend fun FamilyManager.addManagerResult(
    family: FamilyModel,
    result: ApiResult<FamilyModel>,
    completion: (Boolean, String?) -> Unit
) {
    val newFamily = result.success
    // A failed call leaves the cached family unchanged.
    if (newFamily != null) {
        update(newFamily)
    }
    refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
    EventBus.getDefault().post(Event("event_family_info_changed", family))
    withContext(Dispatchers.Main) {
        completion(result.isSuccess, result.failure?.localizedDescription)
    }
}
