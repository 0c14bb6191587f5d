/*
 * Extension functions on AccountManager that read and change the current account's profile. Each
 * request starts from currentAccount and calls an ApiHelper request in the caller's scope. On
 * success it updates the in-memory account first, then the database, and then posts
 * "event_current_account_info_changed" on EventBus. The completion always runs on the main thread
 * once a request has been sent. displayName builds a label from the current family child, or from
 * the phone number.
 */
package com.velrito.witty.manager.account

import com.velrito.witty.common.Event
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.model.account.sync
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.changePhone
import com.velrito.witty.net.http.getAccount
import com.velrito.witty.net.http.updateInfo
import com.velrito.witty.net.http.HttpResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

/**
 * A label is built in three cases: with a current child that has childInfo, from the child's name
 * and its relation's roleName; otherwise from the account phone; with no current account, a fixed
 * string.
 */
val AccountManager.displayName: String get() = currentAccount?.let {
    val account = it
    val currentChild = currentFamilyManager?.currentChild
    val childInfo = currentChild?.childInfo
    if (currentChild != null && childInfo != null) {
        "${childInfo.name}的${currentFamilyManager?.relation(currentChild)?.roleName}"
    } else {
        "用户${account.phone}"
    }
} ?: "未登录"

fun AccountManager.changePhone(
    scope: CoroutineScope,
    newPhone: String,
    oldCode: String,
    newCode: String,
    completion: (Boolean, String?) -> Unit
) {
    val account = currentAccount
    // Even without an account, the completion is deferred to the Main dispatcher, so callers get
    // their result asynchronously on the main thread.
    if (account == null) {
        scope.launch(Dispatchers.Main) {
            completion(false, "当前账户无效")
        }
        return
    } else {
        val oldPhone = account.phone
        ApiHelper.INSTANCE.changePhone(scope, oldPhone, oldCode, newPhone, newCode) {
            val success = it.isSuccess()
            if (success) {
                // The in-memory phone is set before the database write and the event, so listeners
                // that react to the event read the new number.
                account.phone = newPhone
                db.updateAccount(account.id, newPhone)
                EventBus.getDefault().post(Event("event_current_account_info_changed"))
            }
            // The completion runs for both outcomes, and the error text is null when there is no
            // failure.
            withContext(Dispatchers.Main) {
                completion.invoke(success, it.failure?.localizedDescription)
            }
        }
    }
}

fun AccountManager.updateAccount(
    scope: CoroutineScope,
    info: AccountInfo,
    completion: (Boolean, String?) -> Unit
) {
    val account = currentAccount
    if (account == null) {
        // This path posts through DispatchQueue.main instead of a coroutine, but the completion is
        // still deferred to the main thread.
        DispatchQueue.main.post {
            completion(false, "当前账户无效")
        }
    } else {
        ApiHelper.INSTANCE.updateInfo(scope, account.id, info) {
            val success = it.isSuccess()
            withContext(Dispatchers.Main) {
                if (success) {
                    // This calls the private top-level helper, not this extension;
                    // this@updateAccount passes the receiver manager.
                    updateAccount(this@updateAccount, info)
                }
                completion.invoke(success, it.failure?.localizedDescription)
            }
        }
    }
}

/**
 * The helper reads currentAccount again rather than using the captured account, so if it has
 * become null, nothing is saved and no event is posted.
 */
private fun updateAccount(manager: AccountManager, info: AccountInfo) {
    manager.currentAccount?.let {
        it.info = info
        manager.db.updateAccount(it.id, it.info)
        EventBus.getDefault().post(Event("event_current_account_info_changed"))
    }
}

/**
 * With no current account, no request is made and the completion is never called.
 */
fun AccountManager.updateMyInfo(scope: CoroutineScope, completion: (HttpResult) -> Unit) {
    val account = currentAccount
    if (account != null) {
        ApiHelper.INSTANCE.getAccount(scope, account.id) {
            // The server record is applied only when its id matches the current account's id; any
            // other result skips the sync, the save and the event.
            it.success?.takeIf { me ->
                me.id == account.id
            }?.also { me ->
                account.sync(me)
                db.insertOrReplace(account)
                EventBus.getDefault().post(Event("event_current_account_info_changed"))
            }
            withContext(Dispatchers.Main) {
                completion.invoke(it.result)
            }
        }
    }
}
