/*
 * Syncs a fetched family list against currentChild, then passes it and the raw result to the
 * caller on the main thread.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.net.http.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FamilyManager.getAllFamiliesBlock(
    completion: (List<FamilyModel>?, Any?) -> Unit,
    apiResult: ApiResult<*>
) {
    // A null payload skips the sync and reaches completion as null.
    val families = apiResult.success as List<FamilyModel>?

    families?.let {
        this.sync(it, currentChild)
    }

    withContext(Dispatchers.Main) {
        completion(families, apiResult.result)
    }
}
