/*
 * Returns whether an account is current; when none is, it posts the login screen to the main queue
 * and returns false without waiting.
 */
@file:JvmName("AccountManager_AuthKt")

package com.velrito.witty.manager.account

import android.content.Context
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.view.login.LoginActivity

fun AccountManager.checkAccount(context: Context): Boolean {
    val result = currentAccount != null
    if (!result) {
        DispatchQueue.main.post {
            LoginActivity.launch(context)
        }
    }
    return result
}
