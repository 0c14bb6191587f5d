package com.velrito.push

import com.velrito.host.HostApplication
import com.velrito.witty.manager.other.PushBlocker
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.common.HandlePushActivity
import com.velrito.witty.view.me.coupon.CouponActivity
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

/** A Xiaomi phone (a sandbox of its own, so PushAgent is made on this phone). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PushTest.XiaomiPhone::class)
class PushTest : BackendTest() {
    class XiaomiPhone : HostApplication() {
        override fun onCreate() {
            ShadowSystemProperties.override("ro.miui.ui.version.name", "V140")
            super.onCreate()
        }
    }

    @Test
    fun theTokenIsRegisteredAPushTapOpensItsLinkAndBlockersAreBackedUp() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(PushPlatform.XIAOMI, PushAgent.INSTANCE.platform)
        val me = signIn(server, "13800000001")
        until { server.chat.push(me, null, "小明爸爸", "你好", "witty://coupon") != null }
        val push = server.chat.push(me, null, "小明爸爸", "你好", "witty://coupon")!!
        assertEquals(MiPushClient.getRegId(app), push.get("token").asString)

        // the push service hands the push to the phone's MiPush, and the user taps it
        val message = MiPushMessage().apply {
            title = push.get("title").asString
            description = push.get("description").asString
            extra["intent_uri"] = push.get("intent_uri").asString
        }
        MiPushClient.deliver(app, message)
        MiPushClient.click(app, message)
        until { shadowOf(app).peekNextStartedActivity() != null }
        val tap = shadowOf(app).nextStartedActivity
        // the phone opens the activity whose intent filter takes the push's link
        assertEquals(HandlePushActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        val handler = Robolectric.buildActivity(HandlePushActivity::class.java, tap).create().get()
        // MainActivity, then the link's screen on top of it (the latest start is read first)
        val opened = List(2) { shadowOf(handler).nextStartedActivity.component!!.className }
        assertEquals(listOf(CouponActivity::class.java.name, MainActivity::class.java.name), opened)

        // a session's pushes blocked: the blockers are backed up and the push service sends none for it
        var done: Boolean? = null
        PushBlocker(me).blockSessionPush(GlobalScope, "s1") { ok, _ -> done = ok }
        until { done != null }
        assertEquals("s1", server.chat.blockers(me).asJsonArray[0].asJsonObject.get("id").asString)
        assertNull(server.chat.push(me, "s1", "t", "d", "witty://coupon"))
    }
}
