/*
 * Private FamilyManager extension that applies an avatar update API result. On success it stores
 * the new URL on the child's info and calls select with that child, then reports the outcome.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.net.http.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// region 私有
private suspend fun FamilyManager.updateAvatarResult(
    info: ChildInfo,
    url: String,
    child: AccountModel,
    completion: (isSuccess: Boolean, error: String?) -> Unit,
    result: ApiResult<*>,
) {
    val isSuccess = result.isSuccess
    if (isSuccess) {
        // 更新本地
        info.avatar = url
        select(child)
    }
    // The completion always runs on the main dispatcher, after any local update, and gets the
    // failure's localized description or null.
    withContext(Dispatchers.Main) {
        completion(isSuccess, result.failure?.localizedDescription)
    }
}
