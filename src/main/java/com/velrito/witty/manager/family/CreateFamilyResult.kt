/*
 * Applies a create-family response in a coroutine launched on the main dispatcher of the given
 * scope, so the function returns before the work is done. A returned family has its first child
 * selected and is cached before the callback receives it; otherwise the callback gets the failure
 * text.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.CreateFamilyResultModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun FamilyManager.createFamilyResult(
    scope: CoroutineScope,
    result: ApiResult<CreateFamilyResultModel>,
    completion: (Boolean, FamilyModel?, String?) -> Unit
) {
    scope.launch(Dispatchers.Main) {
        val family = result.success?.family
        if (family != null) {
            // A family with no children selects nothing.
            family.children.firstOrNull()?.let { select(it) }
            update(family)
            completion(true, family, null)
        } else {
            completion(false, null, result.failure?.localizedDescription)
        }
    }
}
