/*
 * Robolectric tests that drive the process-wide accountManager against the backend from
 * BackendTest: a sign-in on another device ending this one's session, an update prompt when the
 * server's minimum app version is higher, signing out from settings, and one-tap sign-in followed
 * by cancelling the account. MainActivity is only opened through openMain, which records its
 * controller so that leave() can close it and then sign out. The view.login signIn helper returns
 * a result code: 1 for an existing account, and 0 once the account is gone.
 */
package com.velrito.witty.manager.account

import android.view.View
import com.velrito.stub.backend.BackendServer
import com.velrito.stub.backend.StubProtocol
import com.velrito.witty.R
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.login
import com.velrito.witty.net.http.sendLoginCode
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.dialog.UpdateVersionDialog
import com.velrito.witty.view.login.LoginActivity
import com.velrito.witty.view.login.dialogWith
import com.velrito.witty.idleUntil
import com.velrito.witty.view.login.signIn
import com.velrito.witty.view.login.signOut
import com.velrito.witty.view.me.setting.SettingActivity
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest : BackendTest() {

    /** MainActivity stays registered with the process's EventBus until paused: each test closes its own. */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start and resume, so it is visible and registered
     * before the test goes on.
     */
    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }

    @After
    fun leave() {
        // The pause is what unregisters MainActivity from EventBus; without it a later test's
        // events would still reach this closed screen.
        opened.forEach { it.pause().stop().destroy() }
        // Runs after the screens close, so the next test in this JVM does not inherit this test's
        // account.
        signOut()
    }

    @Test
    fun anotherDeviceSigningInSendsThisOneToLoginWithTheReason() {
        openMain()
        // ProcessLifecycleOwner follows only the first test's app in this JVM: this app is told it is in front
        appContext.onStart()
        // 1 means the number signed in to an account that already exists.
        assertEquals(1, signIn("13800000001"))
        // the same account signs in on another phone: the stand-in ends this device's session and socket (403)
        ApiHelper.INSTANCE.sendLoginCode(GlobalScope, "13800000001") {}
        // sendLoginCode ignores its result, so the test polls the server until it has issued a
        // code.
        val code = idleUntil { server.smsCode("13800000001") }
        // The fourth argument names a different device from this phone's, which is what ends this
        // device's session.
        ApiHelper.INSTANCE.login(GlobalScope, "13800000001", code, "another-phone") {}
        // nextStartedActivity is null until something starts, so idleUntil keeps running the
        // looper until the app reacts to the lost session.
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The tip tells the user the account has signed in on another device.
        assertEquals("你的账号已在其他设备登录", intent.getStringExtra("extra_tips"))
        assertFalse(accountManager.hasAccount)
    }

    @Test
    fun anAppOlderThanTheServersMinimumShowsTheUpdateDialog() {
        // the stand-in reads its other data files beside the seed
        val data = Files.createTempDirectory("data").toFile().also { File("stubs/backend/data").copyRecursively(it, true) }
        val seed = data.resolve("seed.json").toPath()
        // The replace needs this exact text and spacing; if the seed's formatting differs, nothing
        // changes and the test only fails on the 20 s timeout at the dialog wait.
        Files.writeString(seed, Files.readString(seed)
            .replace("\"minAppVersion\": \"1.0.0\"", "\"minAppVersion\": \"99.0.0\""))
        // Ports 0 let the OS choose free ports; the new server replaces the inherited one for this
        // test.
        server = BackendServer.start(BackendServer.Options().apply { port = 0; wsPort = 0; this.seed = seed })
        // Set before the activity opens and before sign-in, so both use the raised minimum.
        System.setProperty(StubProtocol.BACKEND_PROPERTY, server.baseUrl())
        openMain()
        assertEquals(1, signIn("13800000001"))
        // The lambda returns the first UpdateVersionDialog that is still showing, or null, so
        // idling goes on until one appears.
        idleUntil { ShadowDialog.getShownDialogs().firstOrNull { it is UpdateVersionDialog && it.isShowing } }
    }

    @Test
    fun signingOutInSettingsReturnsToMainUnderTheLoginOverlay() {
        // Signing in before MainActivity is created means the screen starts with the login overlay
        // hidden.
        assertEquals(1, signIn("13800000001"))
        val main = openMain()
        assertEquals(View.GONE, main.get().findViewById<View>(R.id.layout_login).visibility)
        // Paused as it would be when the settings screen covers it.
        main.pause()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.tv_logout).performClick()
        // dialogWith finds the confirmation by its question text; !! fails the test if no such
        // dialog is shown.
        dialogWith("是否确认退出登录")!!.findViewById<View>(R.id.btn_confirm).performClick()
        // takeIf turns false into null, so idleUntil waits until settings finishes itself after
        // signing out.
        idleUntil { setting.isFinishing.takeIf { it } }
        assertFalse(accountManager.hasAccount)
        // The overlay is only checked after resuming, which is when MainActivity shows it again.
        main.resume()
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.layout_login).visibility)
    }

    @Test
    fun oneTapSignInThenCancellingRemovesTheAccount() {
        var result: Int? = null
        // No phone number or SMS code, only the server's one-tap code; the result uses the same
        // codes as signIn.
        accountManager.login(GlobalScope, null, null, server.quickCode("13800000001")) { r, _, _, _ -> result = r }
        assertEquals(1, idleUntil { result })
        var cancelled: Boolean? = null
        accountManager.cancel(GlobalScope) { ok, _ -> cancelled = ok }
        assertTrue(idleUntil { cancelled })
        assertFalse(accountManager.hasAccount)
        // the phone has no account any more: signing in again leads to registration
        assertEquals(0, signIn("13800000001"))
    }
}
