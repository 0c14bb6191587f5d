/*
 * Finishes a child switch. Only a successful result selects the child in the manager and posts a
 * family-changed event with a null payload. The outcome then reaches the callback on the main
 * thread.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.common.Event
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.net.http.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class SwitchChildTask(
    private val manager: FamilyManager,
    private val child: AccountModel,
    private val completion: (success: Boolean, error: String?) -> Unit
) {

    suspend fun execute(result: ApiResult<*>) {
        // On failure the current selection is left as it was.
        if (result.isSuccess) {
            manager.select(child)
            EventBus.getDefault().post(Event("event_family_info_changed", null))
        }
        withContext(Dispatchers.Main) { completion.invoke(result.isSuccess, result.failure?.localizedDescription) }
    }
}
