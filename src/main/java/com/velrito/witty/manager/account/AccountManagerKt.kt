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

val accountManager
    get() = AccountManager.INSTANCE

/**
 * With no active account, each getter returns a fresh instance built with "error" instead of null,
 * so nothing is kept between calls.
 */
fun getUrlProvider() =
    accountManager.currentUrlProvider ?: UrlProvider("error")

fun getFamilyManager() =
    accountManager.currentFamilyManager ?: FamilyManager("error")

fun getCourseManager() =
    accountManager.currentCourseManager ?: CourseManager("error")

fun getMessageManager() =
    accountManager.currentMessageManager ?: MessageManager("error")

fun getSessionManager() =
    accountManager.currentSessionManager ?: SessionManager("error")

fun getMomentManager() =
    accountManager.currentMomentManager ?: MomentManager("error")

fun getRefreshCenter() =
    accountManager.currentRefreshCenter ?: RefreshCenter("error")

fun getDeviceManager() =
    accountManager.currentDevice ?: DeviceManager("error")

/**
 * The declared type fixes the handler type argument for the fallback provider.
 */
fun getSocketProvider(): WSRequestProvider<WSResponseHandler> =
    accountManager.currentSocket ?: WSRequestProvider("error")

fun getSilentTasker() =
    accountManager.currentSilentTasker ?: SilentTasker("error")

fun getWalletManager() =
    accountManager.currentWalletManager ?: WalletManager("error")

fun getNoticeManager() =
    accountManager.currentNoticeManager ?: NoticeManager("error")

fun getShoppingCart() =
    accountManager.currentShoppingCart ?: ShoppingCart("error")
