package com.velrito.witty.view.home

import com.velrito.witty.until
import android.os.Looper
import com.amap.api.location.AMapLocationClient
import com.velrito.stub.backend.BackendServer
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.sendLoginCode
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the app's requests answer on other threads). */
fun waitUntil(done: () -> Boolean) = until(done)

/** Signs in as LoginActivity does: the code the stand-in's SMS gateway made, then AccountManager.login. */
fun signIn(server: BackendServer, phone: String = "13800000001") {
    // the privacy consent the user gives on the policy dialog, which the location SDK needs
    AMapLocationClient.updatePrivacyShow(RuntimeEnvironment.getApplication(), true, true)
    AMapLocationClient.updatePrivacyAgree(RuntimeEnvironment.getApplication(), true)
    var sent = false
    ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { sent = true }
    waitUntil { sent }
    var code = 0
    accountManager.login(GlobalScope, phone, server.smsCode(phone), null) { r, _, _, _ -> code = r }
    waitUntil { code != 0 }
    assertTrue(accountManager.hasAccount)
}
