/*
 * Signs in through LoginActivity and AccountManager against the BackendTest server, using the SMS
 * code the server recorded, and checks which screen the app opens next. Top-level helpers read
 * Robolectric's latest toast, its shown dialogs and its started activities. Every test signs out
 * afterwards, because the account is kept by shared managers rather than by the test.
 * signInOnScreen fills the login form and presses login, and each test then checks the outcome
 * itself.
 */
package com.velrito.witty.view.login

import com.velrito.witty.idleUntil
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.velrito.witty.R
import com.velrito.witty.common.util.Keychain
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.sendLoginCode
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.SplashActivity
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Signs in through AccountManager, as LoginActivity does, with the code the SMS gateway sent. */
fun BackendTest.signIn(phone: String): Int {
    // The send callback is ignored; waiting on server.smsCode is what shows the code went out.
    ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) {}
    val code = idleUntil { server.smsCode(phone) }
    var result: Int? = null
    // The first callback argument is the login result, which is returned once it is set. MeTest
    // treats 1 as success.
    accountManager.login(GlobalScope, phone, code, null) { r, _, _, _ -> result = r }
    return idleUntil { result }
}

/** Signs the account out after each test, so the next begins without one. */
fun signOut() {
    var done: Boolean? = null
    // done starts as null, so idleUntil keeps running the looper until logout has answered.
    accountManager.logout(GlobalScope) { _, _ -> done = true }
    idleUntil { done }
}

/**
 * Reads the message TextView inside the latest toast's view. It gives null when there is no toast
 * or the view has no such TextView.
 */
fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()

/**
 * Returns the newest dialog still showing whose message contains the text; dismissed dialogs are
 * skipped.
 */
fun dialogWith(text: String): Dialog? = ShadowDialog.getShownDialogs()
    .lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.message)?.text?.contains(text) == true }

/**
 * Waits for a started activity and returns its class name. The intent is removed from the shadow's
 * queue, so a second call waits for a later start.
 */
fun nextStarted(): String = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.component!!.className

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : BackendTest() {

    @After
    fun leave() = signOut()

    private fun signInOnScreen(phone: String, code: String? = null): LoginActivity {
        // Cleared so that the wait below can only see the toast this send produces.
        ShadowToast.reset()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("验证码已发送成功", idleUntil { toastText() })
        // After sending, the button shows a resend countdown text and is disabled.
        assertTrue(login.findViewById<TextView>(R.id.btn_send).text.startsWith("重新获取"))
        assertFalse(login.findViewById<View>(R.id.btn_send).isEnabled)
        // The code defaults to the one the server sent; a test passes another code to force a
        // wrong one.
        login.findViewById<EditText>(R.id.et_code).setText(code ?: server.smsCode(phone))
        login.findViewById<View>(R.id.iv_statement).performClick()
        // Cleared again so that tests read only the toast from the login press.
        ShadowToast.reset()
        login.findViewById<View>(R.id.btn_login).performClick()
        return login
    }

    @Test
    fun smsSignInStoresTheAccountAndOpensTheSignedInMain() {
        val login = signInOnScreen("13800000001")
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertTrue(login.isFinishing)
        // Sign-in stores the account in the account database and its token in Keychain under
        // "<id>.token".
        val id = accountManager.currentAccount!!.id
        assertNotNull(accountManager.db.getAccountById(id))
        assertNotNull(Keychain.string("$id.token"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The signed-in MainActivity hides layout_login.
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_login).visibility)
    }

    @Test
    fun aBlankPhoneAndAWrongCodeGiveTheirMessages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The phone is only spaces, while the code is filled and the statement is ticked, so the
        // phone check is the one that fails.
        login.findViewById<EditText>(R.id.et_phone).setText("   ")
        login.findViewById<EditText>(R.id.et_code).setText("123456")
        login.findViewById<View>(R.id.iv_statement).performClick()
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals("无效的手机号", toastText())

        // Picks whichever of the two codes differs from the one sent, so the code is wrong in
        // either case.
        val code = if (server.smsCode("13800000001") == "000000") "111111" else "000000"
        signInOnScreen("13800000001", code)
        assertEquals("验证码错误或已过期", idleUntil { toastText() })
        // A failed login leaves no account.
        assertFalse(accountManager.hasAccount)
    }

    @Test
    fun aNewPhoneRegistersThroughTheGuidePagesAndAnUnfinishedOneResumesThere() {
        signInOnScreen("13800000055")
        // The intent is kept so that RegisterActivity can be started below with the same extras.
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(RegisterActivity::class.java.name, intent.component!!.className)

        // a new start with the account but no family goes back to registration
        MMKV.defaultMMKV().encode("PolicyShown", true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(RegisterActivity::class.java.name, nextStarted())

        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        // Each press of btnNext is followed by idling the main looper, so the next guide page is
        // in place before the following step.
        fun next() {
            register.findViewById<View>(R.id.btnNext).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        register.findViewById<RadioButton>(R.id.rbParent).isChecked = true
        next()
        register.findViewById<EditText>(R.id.etNickname).setText("小刚")
        // After the parent role and the nickname, four more presses step through the remaining
        // pages to the end, which opens MainActivity.
        next()
        next()
        next()
        next()
        assertEquals(MainActivity::class.java.name, nextStarted())
        // Finishing the guide creates the family, with the nickname as the current child's name.
        assertTrue(familyManager.hasFamily)
        assertEquals("小刚", familyManager.currentChildInfo?.name)
    }

    @Test
    fun invitesAtSignInAreAnsweredOneAfterAnother() {
        signInOnScreen("13800000002")
        // The second invite dialog appears only after the first is confirmed, and by then the
        // first is gone.
        val first = idleUntil { dialogWith("小明妈妈邀请你加入TA的亲友团") }
        first.findViewById<View>(R.id.btn_confirm).performClick()
        val second = idleUntil { dialogWith("小红爸爸邀请你加入TA的亲友团") }
        assertFalse(first.isShowing)
        second.findViewById<View>(R.id.btn_cancel).performClick()
        // Declining the second invite still ends at MainActivity. Only the accepted invite's
        // family is kept.
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertNotNull(familyManager.getFamily(byId = "610000000000000000000001"))
        assertNull(familyManager.getFamily(byId = "610000000000000000000002"))
    }
}
