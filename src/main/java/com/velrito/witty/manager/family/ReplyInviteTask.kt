/*
 * Processes the result of replying to an invite. When a family is returned, it updates the
 * manager, may select a child, and announces the change through the refresh center and EventBus.
 * The callback then runs on the main thread whatever the outcome.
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

class ReplyInviteTask(
    private val manager: FamilyManager,
    private val completion: (success: Boolean, error: String?) -> Unit
) {
    suspend fun execute(result: ApiResult<*>) {
        (result.success as? FamilyModel)?.let { family ->
            manager.update(family)
            // Select the first child only when none is selected yet
            family.children.firstOrNull()?.let { account ->
                if (manager.currentChild == null) {
                    manager.select(account)
                }
            }
            // Both notifications run only when a family came back, and both carry the returned
            // family.
            refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
            EventBus.getDefault().post(Event("event_family_info_changed", family))
        }
        withContext(Dispatchers.Main) {
            completion.invoke(result.isSuccess, result.failure?.localizedDescription)
        }
    }
}
