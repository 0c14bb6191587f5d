/*
 * Passes links to LinkHandler.handleSchema from a plain signed-in activity and reads which
 * activity the handler started, checking the screen each kind of link opens.
 */
package com.velrito.witty.manager.other

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.me.RelativeActivity
import com.velrito.witty.view.me.coupon.CouponActivity
import com.velrito.witty.view.me.invitaion.InviteRewardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkHandlerTest : BackendTest() {

    @Test
    fun eachLinkOpensItsPage() {
        signIn(server, "13800000001")
        // Family links are checked against currentFamily, so the test waits until it has loaded.
        until { familyManager.currentFamily != null }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun open(link: String): Intent? {
            LinkHandler.handleSchema(activity, link)
            // nextStartedActivity also removes the intent, so each call sees only its own link's
            // start, or null when nothing started.
            return shadowOf(activity).nextStartedActivity
        }
        fun page(link: String) = open(link)?.component?.className
        assertEquals(CouponActivity::class.java.name, page("witty://coupon"))
        assertEquals(InviteRewardActivity::class.java.name, page("witty://pyramid"))
        assertEquals(RelativeActivity::class.java.name, page("witty://family?id=${familyManager.currentFamily!!.id}"))
        // An id that is not the current family's opens nothing.
        assertNull(page("witty://family?id=another"))
        // a parameter with no value (here an empty one after the last &) is read as empty
        assertEquals(RelativeActivity::class.java.name, page("witty://family?id=${familyManager.currentFamily!!.id}&"))
        // the one main screen is brought back to the front with the link (a push opens it twice)
        val main = open("witty://timetable/homework")!!.component!!
        assertEquals(MainActivity::class.java.name, main.className)
        // singleTask in the manifest makes repeated starts reuse the one MainActivity instead of
        // stacking copies.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.packageManager.getActivityInfo(main, 0).launchMode)
        // A web link opens in WebViewActivity.
        assertEquals(WebViewActivity::class.java.name, page("https://www.app.example/static/page"))
    }
}
