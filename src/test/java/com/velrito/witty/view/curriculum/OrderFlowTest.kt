/*
 * Drives the cart, coupon, checkout, refund and coin-purchase flows against the backend that
 * BackendTest provides, signing in the same account before each test. The helpers fetch a course
 * group or an order list through ApiHelper and then wait with `until` for the callback to fill a
 * local, so each test reads server state in sequence. Screens are built with Robolectric. Started
 * activities are read back from the application's shadow, which hands out each started intent only
 * once. The tests that fill the shared cart without paying for it empty it again at the end.
 */
package com.velrito.witty.view.curriculum

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.velrito.witty.R
import com.velrito.witty.manager.account.shoppingCart
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.manager.wallet.ShoppingCartModel
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.model.wallet.willExpired
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.createCoinOrder
import com.velrito.witty.net.http.getCoinRecords
import com.velrito.witty.net.http.getCourse
import com.velrito.witty.net.http.getOrders
import com.velrito.witty.net.http.refundOrder
import com.velrito.witty.net.http.request.GetOrdersParameter
import com.velrito.witty.idleUntil
import com.velrito.witty.signIn
import com.velrito.witty.swipeOpen
import com.velrito.witty.until
import com.velrito.witty.view.me.ShopCarActivity
import com.velrito.witty.view.me.coupon.CouponActivity
import com.velrito.witty.view.me.coupon.CouponCourseActivity
import com.velrito.witty.view.me.order.MyOrderActivity
import kotlinx.coroutines.GlobalScope
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OrderFlowTest : BackendTest() {

    @Before
    fun signedIn() {
        signIn(server, "13800000001")
    }

    /**
     * Asks the backend for the course group with this name and remark and waits for the callback.
     * Only a successful result sets group, so an error never ends the wait.
     */
    private fun group(name: String, remark: String): CourseGroup {
        var group: CourseGroup? = null
        ApiHelper.INSTANCE.getCourse(GlobalScope, name, remark) { group = it.success }
        until { group != null }
        return group!!
    }

    /**
     * Uses the same waiting pattern for the order list. Only statuses varies; the other
     * GetOrdersParameter arguments are fixed. The free-course test passes null when it expects its
     * one order whatever its status.
     */
    private fun orders(statuses: List<Int>?): List<OrderModel> {
        var list: List<OrderModel>? = null
        ApiHelper.INSTANCE.getOrders(GlobalScope, GetOrdersParameter(statuses, 20, 0, 0)) { list = it.success }
        until { list != null }
        return list!!
    }

    /** The cart's settlement screen, priced, then paid with the given way; returns the result screen's intent. */
    private fun checkOut(expectedSum: String, alipay: Boolean): Intent {
        // With SHOPPING_CART_SETTLEMENT the screen prices what shoppingCart holds, so callers fill
        // the cart before calling.
        val intent = Intent(RuntimeEnvironment.getApplication(), SubmitOrderActivity::class.java)
            .putExtra("extra_type", SubmitOrderActivity.Type.SHOPPING_CART_SETTLEMENT)
        val submit = Robolectric.buildActivity(SubmitOrderActivity::class.java, intent).setup().get()
        // Waiting for the expected sum checks the pricing and also makes sure the price has
        // arrived before submit is pressed, for example "59.00" for the discounted paid course.
        until { submit.findViewById<TextView>(R.id.tv_sum_price).text == expectedSum }
        submit.findViewById<View>(R.id.btn_submit).performClick()
        // The dialog that submit shows is the payment chooser. The Alipay option is picked only
        // when asked for; otherwise btn_pay pays with the dialog's default choice.
        val dialog = ShadowDialog.getLatestDialog()
        if (alipay) dialog.findViewById<View>(R.id.tv_ali_pay).performClick()
        dialog.findViewById<View>(R.id.btn_pay).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is saved in next when
        // it first appears instead of being read twice.
        until { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(BuyCourseResultActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    @Test
    fun theCartSumsItsSelectedStagesAndDeletesThem() {
        val g = group("启蒙二阶", "A2")
        shoppingCart.add(g.courses, g)
        val cart = Robolectric.buildActivity(ShopCarActivity::class.java).setup().get()
        val total = { cart.findViewById<View>(R.id.bottom_layout).findViewById<TextView>(R.id.real).text.toString() }
        // With both stages selected the total is ￥398.00, with ￥200.00 off. Turning one stage off
        // below drops the total to ￥199.00.
        until { total() == "￥398.00" }
        assertEquals("已优惠：￥200.00", cart.findViewById<TextView>(R.id.original).text.toString())
        // a stage row toggles its stage, the bottom bar's total follows
        val rows = cart.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the list makes it create view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0); rows.layout(0, 0, 720, 1280)
        // The first stage row sits in the nested recyclerView_stage list inside the first group
        // row.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.recyclerView_stage)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { total() == "￥199.00" }
        // tv_manager switches the cart into the mode where btn_del deletes. Afterwards the group
        // stays in the cart with one of its two stages.
        cart.findViewById<View>(R.id.tv_manager).performClick()
        cart.findViewById<View>(R.id.btn_del).performClick()
        until { shoppingCart.getGoods().single().courses().size == 1 }
        // shoppingCart is not owned by the activity, so it is emptied to keep later tests from
        // starting with these goods.
        shoppingCart.clean()
    }

    @Test
    fun aCartStageIsDeletedFromItsSwipedRow() {
        val g = group("启蒙二阶", "A2")
        shoppingCart.add(g.courses, g)
        val cart = Robolectric.buildActivity(ShopCarActivity::class.java).setup().get()
        val rows = cart.findViewById<RecyclerView>(R.id.recyclerView)
        // The nested stage list exists only after the cart's adapter has bound its first row, so
        // the test waits for it before laying out the outer list.
        val stages = idleUntil { rows.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<RecyclerView>(R.id.recyclerView_stage) }
        rows.measure(0, 0); rows.layout(0, 0, 720, 1280)
        // The view that swipeOpen returns for stage 0 holds the delete button the swipe uncovers.
        // Pressing it removes one stage, the same result as deleting in manager mode.
        swipeOpen(stages, 0).findViewById<View>(R.id.delete).performClick()
        until { shoppingCart.getGoods().single().courses().size == 1 }
        shoppingCart.clean()
    }

    @Test
    fun aCouponEndingWithinThirtyDaysIsMarkedSoonToExpireAndAnEndedOneIsNot() {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        // End times are offset from getTrueTime() of now, so endingIn(10) ends 864,000,000 ms
        // later.
        val endingIn = { days: Long -> CouponModel().apply { endTime = Date().getTrueTime() + days * day } }
        // Ten days ahead falls inside the thirty-day window. Ten days ago has already ended, and
        // forty days ahead is outside the window.
        assertTrue(willExpired(endingIn(10)))
        assertFalse(willExpired(endingIn(-10)))
        assertFalse(willExpired(endingIn(40)))
    }

    @Test
    fun aCouponOpensTheCoursesItCanBeUsedFor() {
        // Reads a screen's list adapter as a BaseQuickAdapter, or null before the list exists, so
        // the waits below count a missing list as zero rows.
        val rows = { screen: Activity -> screen.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as BaseQuickAdapter<*, *>? }
        val coupons = Robolectric.buildActivity(CouponActivity::class.java).setup().get()
        until { (rows(coupons)?.data?.size ?: 0) > 0 }
        val list = coupons.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        // btn_uses on the first coupon starts another screen. That captured intent is handed to
        // CouponCourseActivity so the screen gets the coupon's extras.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_uses).performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val courses = Robolectric.buildActivity(CouponCourseActivity::class.java, next).setup().get()
        until { (rows(courses)?.data?.size ?: 0) > 0 }
    }

    @Test
    fun aPaidCourseTakesTheBestCouponAndCreditsAndAlipayLeavesItUnpaid() {
        val g = group("启蒙一阶", "A1")
        shoppingCart.add(listOf(g.courses[0]), g)
        // 99.00 - 20.00 (best coupon) - 20 credits
        val result = checkOut("59.00", alipay = true)
        // With the default set to true, a missing extra fails the check. The cancelled payment
        // comes back as an unsuccessful buy.
        assertFalse(result.getBooleanExtra("extra_buy_success", true))
        assertTrue(result.getStringExtra("extra_description")!!.contains("用户已取消付款"))
        // The order stays CREATED. Its real price is kept in hundredths, so ￥59.00 is 5900.
        val unpaid = orders(listOf(OrderModel.Status.CREATED)).single()
        assertEquals(5900L, unpaid.price.real)
        // coupon and credits were taken by the order
        var left = -1
        // -1 marks a wallet not yet loaded, because zero coupons would be a valid answer.
        // updateWallet refreshes walletManager.wallet before the callback reads it.
        walletManager.updateWallet(GlobalScope) { _, _ -> left = walletManager.wallet.coupons!!.size }
        until { left >= 0 }
        assertEquals(1, left)
    }

    @Test
    fun aFreeCourseTakesZeroPayAndClearsTheCartThenRebuyAsks() {
        val g = group("口语体验课", "S0")
        shoppingCart.add(g.courses, g)
        // A ￥0.00 sum is paid with the dialog's default choice and comes back as a success, which
        // also empties the cart.
        val result = checkOut("0.00", alipay = false)
        // With the default set to false, only an explicit success passes.
        assertTrue(result.getBooleanExtra("extra_buy_success", false))
        assertTrue(shoppingCart.getGoods().isEmpty())
        assertEquals(OrderModel.Status.RUNNING, orders(null).single().status)

        // buying it again answers 1013 until forced
        val vm = ConfirmOrderVM(listOf(ShoppingCartModel(g.courses, g)))
        var error: ApiError? = null
        vm.createOrder(GlobalScope, {}, { error = it })
        until { error != null }
        // The server answers with REBUY's code. Setting force then lets the same view model create
        // the order.
        assertEquals(ApiError.REBUY.code, error!!.code)
        vm.force = true
        var order: OrderModel? = null
        vm.createOrder(GlobalScope, { order = it }, {})
        until { order != null }
    }

    @Test
    fun aPaidOrderCanBeRefundedAndShowsInTheOrdersList() {
        val g = group("拼读入门", "P1")
        var order: OrderModel? = null
        // One stage is ordered directly through ConfirmOrderVM, with no pay dialog.
        ConfirmOrderVM(listOf(ShoppingCartModel(g.courses.take(1), g))).createOrder(GlobalScope, { order = it }, {})
        until { order != null }
        server.home.markPaid(order!!.id) // the test's own call: no billing stand-in pays
        var refunded = false
        // The refund is asked for on the order just marked paid, and the reason string is sent
        // with the request.
        ApiHelper.INSTANCE.refundOrder(GlobalScope, order!!.id, "不想上了") { refunded = it.isSuccess }
        until { refunded }
        // The single order returned for the status codes 5, 6, 7 and 9 must stand at APPLY_REFUND.
        assertEquals(OrderModel.Status.APPLY_REFUND, orders(listOf(5, 6, 7, 9)).single().status)

        val screen = Robolectric.buildActivity(MyOrderActivity::class.java).setup().get()
        // The orders screen only needs to show at least one row.
        until { (screen.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun aPaidCoinOrderAddsItsCoinsAndARecord() {
        var order: OrderModel? = null
        // This callback reads success as a receiver property, unlike the it.success callbacks
        // above.
        ApiHelper.INSTANCE.createCoinOrder(GlobalScope, 10) { order = success }
        until { order != null }
        // 10 coins are priced 1000 in real, that is ￥10.00 in hundredths.
        assertEquals(1000L, order!!.price.real)
        server.home.markPaid(order!!.id)
        var coins = -1
        // -1 again marks an unloaded value. 110 is the expected balance once the paid order's
        // coins have been added.
        walletManager.updateWallet(GlobalScope) { _, _ -> coins = walletManager.wallet.coin }
        until { coins >= 0 }
        assertEquals(110, coins)
        var records = 0
        ApiHelper.INSTANCE.getCoinRecords(GlobalScope, 0, false, 20) { records = it.success?.size ?: 0 }
        // Exactly one coin record is expected.
        until { records == 1 }
    }
}
