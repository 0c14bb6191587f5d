/*
 * Opens CourseDetailActivity through deep links handled by LinkHandler and checks what the screen
 * does. The checks cover the page it loads, the price shown, the JavaScript bridge answering the
 * page's request for its data, and a bridge action ignored once another host is loaded. They also
 * cover toggling the collected state and adding a stage to the shopping cart. open uses a
 * SubmitOrderActivity only as the activity to start from, waits for the intent LinkHandler starts
 * and builds the detail screen from that intent.
 */
package com.velrito.witty.view.curriculum

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.manager.account.shoppingCart
import com.velrito.witty.manager.other.LinkHandler
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.widget.WittyWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CourseDetailTest : BackendTest() {

    /** Follows a deep link from [from] and builds the detail screen it starts. */
    private fun open(link: String): CourseDetailActivity {
        // Created but not set up; it only serves as the activity the link is handled from.
        val from = Robolectric.buildActivity(SubmitOrderActivity::class.java).get()
        LinkHandler.handleSchema(from, link)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // nextStartedActivity consumes the intent, so it is kept in next the first time it is not
        // null.
        until { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(CourseDetailActivity::class.java.name, next!!.component!!.className)
        return Robolectric.buildActivity(CourseDetailActivity::class.java, next).setup().get()
    }

    @Test
    fun aCourseLinkOpensItsPageWhichGetsTheGroupAndCollectsAndFillsTheCart() {
        signIn(server, "13800000001")
        val detail = open("witty://course?name=启蒙一阶&remark=A1")
        val web = detail.findViewById<WittyWebView>(R.id.webview)
        assertEquals("https://www.courses.example/static/vue-lessondetails", shadowOf(web).lastLoadedUrl)
        // Dropping .00 lets the check pass whether the price is shown as ￥99.00 or ￥99.
        assertEquals("￥99", detail.findViewById<TextView>(R.id.real).text.toString().replace(".00", ""))

        // the page asks for its data as its script does (action 9) and gets the group back
        web.handleAction("{\"action\":9,\"sender\":\"detail\",\"callback\":\"renderCourse\"}")
        until { shadowOf(web).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("renderCourse({"))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("启蒙一阶"))
        // a second detail screen leaves this one with its own course
        open("witty://course?name=口语小达人&remark=S1")
        web.handleAction("{\"action\":9,\"sender\":\"detail\",\"callback\":\"again\"}")
        until { shadowOf(web).lastEvaluatedJavascript.startsWith("again({") }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("启蒙一阶"))
        // a page on another host that the page led to gets no bridge action
        web.webViewClient.onPageStarted(web, "https://elsewhere.example/", null)
        web.handleAction("{\"action\":3,\"link\":\"witty://coupon\"}")
        shadowOf(Looper.getMainLooper()).idle()
        // No activity was started, so the coupon link was not followed.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        val collect = detail.findViewById<TextView>(R.id.tv_collect)
        collect.performClick()
        // Each click toggles the label, and the test waits for the backend's answer to change it.
        until { collect.text == "已收藏" }
        collect.performClick()
        until { collect.text == "未收藏" }

        detail.findViewById<View>(R.id.btn_to_shop_car).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val stages = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // In Robolectric the dialog's list has no size until it is measured and laid out, and
        // without rows getChildAt(1) would be null.
        stages.measure(0, 0); stages.layout(0, 0, 720, 1000)
        // Chooses the second stage in the list.
        stages.getChildAt(1).performClick()
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        until { detail.findViewById<TextView>(R.id.tv_shop_car_count).text == "1" }
        // The cart's single item holds a group with one course.
        assertEquals(1, shoppingCart.getGoods()[0].group!!.courses.size)
    }

    @Test
    fun aPackageLinkOpensThePackagePage() {
        // No sign-in is done here; a package link opens the detail screen without it.
        val detail = open("witty://package?id=660000000000000000000001")
        assertEquals("https://www.courses.example/static/vue-course-package",
            shadowOf(detail.findViewById<WittyWebView>(R.id.webview)).lastLoadedUrl)
        // The same detail screen shows the package title for a package link.
        assertEquals("套餐包详情", detail.findViewById<TextView>(R.id.tb_title).text)
    }
}
