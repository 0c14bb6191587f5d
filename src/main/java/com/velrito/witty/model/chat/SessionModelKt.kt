/*
 * Builds each session's folder path under the current account's folder.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.model.account.getFolderPath

fun SessionModel.getFolderPath(): String {
    // With no current account this gives /error/Session/<id>.
    var path = "/error"
    accountManager.currentAccount?.let {
        path = it.getFolderPath()
    }
    return "$path/Session/$id"
}
