/*
 * Backs up the blocker list under the current account's id, read from accountManager at call time,
 * and passes the service call to request.
 */
package com.velrito.witty.net.http

import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.other.model.BlockerModel
import com.velrito.witty.net.http.request.BackupBlackListParameter
import com.velrito.witty.net.http.response.BlankModel
import kotlinx.coroutines.CoroutineScope

fun ApiHelper.backupBlocker(scope: CoroutineScope, blockers: List<BlockerModel>, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val account = accountManager.currentAccount
    // With no current account, the id falls back to an empty string and the request is still sent.
    val accountId = account?.id ?: ""
    val parameter = BackupBlackListParameter(blockers)
    request(scope, service.backupBlocker(accountId, parameter), completion)
}
