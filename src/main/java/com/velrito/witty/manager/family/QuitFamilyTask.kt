/*
 * Handles the result of quitting a family. It stores any returned family in the manager, signals
 * an update for the family passed in, then reports the outcome on the main thread.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.manager.account.refreshCenter
import com.velrito.witty.manager.other.RefreshAction
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.net.http.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QuitFamilyTask(
    private val manager: FamilyManager,
    private val family: FamilyModel,
    private val completion: (success: Boolean, error: String?) -> Unit
) {
    suspend fun execute(result: ApiResult<*>) {
        (result.success as FamilyModel?)?.let { manager.update(it) }
        // This refresh is sent whether or not the call succeeded, and it uses the family given at
        // construction.
        refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
        withContext(Dispatchers.Main) { completion(result.isSuccess, result.failure?.localizedDescription) }
    }
}
