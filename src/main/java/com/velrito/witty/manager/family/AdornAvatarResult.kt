package com.velrito.witty.manager.family

import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.net.http.response.OwnedGoods
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FamilyManager.adornAvatarResult(
    target: ChildInfo,
    good: OwnedGoods<AvatarFrame>,
    child: AccountModel,
    result: ApiResult<*>,
    completion: (Boolean, String?) -> Unit
) {
    val success = result.isSuccess
    // On failure the frame and selection stay untouched. On success the frame is set before
    // select(child) runs, unless another child has been selected meanwhile.
    if (success) {
        target.frame = good
        if (currentChild?.id == child.id) select(child)
    }
    // The callback runs on the main dispatcher.
    withContext(Dispatchers.Main) {
        completion(success, result.failure?.localizedDescription)
    }
}
