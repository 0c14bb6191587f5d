/*
 * Top-level getters that reach the current account's managers through AccountManager.INSTANCE,
 * which is read again on each access. Each getter returns the matching current instance, or, when
 * that is null, constructs a new one with "error" as its argument. Because the fallback is built
 * inside the getter, anything done to a fallback object is gone by the next call.
 */
@file:JvmName("AccountManagerKt")

package com.velrito.witty.manager.account

import com.velrito.witty.manager.chat.MessageManager
import com.velrito.witty.manager.chat.SessionManager
import com.velrito.witty.manager.course.CourseManager
import com.velrito.witty.manager.family.FamilyManager
import com.velrito.witty.manager.moment.MomentManager
import com.velrito.witty.manager.notice.NoticeManager
import com.velrito.witty.manager.other.RefreshCenter
import com.velrito.witty.manager.silenttask.SilentTasker
import com.velrito.witty.manager.wallet.ShoppingCart
import com.velrito.witty.manager.wallet.WalletManager
import com.velrito.witty.net.http.UrlProvider
import com.velrito.witty.net.websocket.WSResponseHandler
import com.velrito.witty.net.websocket.core.WSRequestProvider

/**
 * Every other getter in this file goes through this one.
 */
val accountManager
    get() = AccountManager.INSTANCE

val urlProvider
    get() = accountManager.currentUrlProvider ?: UrlProvider("error")

val familyManager
    get() = accountManager.currentFamilyManager ?: FamilyManager("error")

val courseManager
    get() = accountManager.currentCourseManager ?: CourseManager("error")

val messageManager
    get() = accountManager.currentMessageManager ?: MessageManager("error")

val sessionManager
    get() = accountManager.currentSessionManager ?: SessionManager("error")

val momentManager
    get() = accountManager.currentMomentManager ?: MomentManager("error")

val refreshCenter
    get() = accountManager.currentRefreshCenter ?: RefreshCenter("error")

val deviceManager
    get() = accountManager.currentDevice ?: DeviceManager("error")

/**
 * The declared type, with WSResponseHandler as its argument, also sets the type argument of the
 * fallback provider.
 */
val socketProvider: WSRequestProvider<WSResponseHandler>
    get() = accountManager.currentSocket ?: WSRequestProvider("error")

val silentTasker
    get() = accountManager.currentSilentTasker ?: SilentTasker("error")

val walletManager
    get() = accountManager.currentWalletManager ?: WalletManager("error")

val noticeManager
    get() = accountManager.currentNoticeManager ?: NoticeManager("error")

val shoppingCart
    get() = accountManager.currentShoppingCart ?: ShoppingCart("error")
