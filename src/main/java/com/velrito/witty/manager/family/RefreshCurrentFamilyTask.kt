/*
 * Applies a refreshed family from an API result to the manager, then reports success and any
 * failure description on the main thread.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.net.http.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshCurrentFamilyTask(
    private val manager: FamilyManager,
    private val completion: (success: Boolean, error: String?) -> Unit
) {

    /**
     * If the result's success value is not a FamilyModel, the manager is left untouched.
     */
    suspend fun execute(result: ApiResult<*>) {
        (result.success as? FamilyModel)?.let { manager.update(it) }
        withContext(Dispatchers.Main) { completion.invoke(result.isSuccess, result.failure?.localizedDescription) }
    }
}
