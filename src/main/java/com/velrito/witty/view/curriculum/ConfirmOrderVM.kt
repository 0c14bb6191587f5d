/*
 * Holds the state of an order being confirmed (the goods, chosen coupon, activity and credit flag)
 * and makes the server calls that quote, place and pay for it. advanceOrder fetches a price quote,
 * may adopt the server's suggested coupon, and stores the quote, which posts
 * EVENT_TOTAL_PRICE_CHANGED on the EventBus; changes to activity and useCredit post the same event
 * so listeners can re-price. createOrder places the order from the same goods and coupon, and
 * payOrder either hands off to Alipay or WeChat or settles a zero-price order through two server
 * calls. Each callback is delivered on Dispatchers.Main.
 */
package com.velrito.witty.view.curriculum

import android.app.Activity
import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.shoppingCart
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.manager.wallet.AliPayImpl
import com.velrito.witty.manager.wallet.ShoppingCart
import com.velrito.witty.manager.wallet.ShoppingCartModel
import com.velrito.witty.manager.wallet.WeChatPayImpl
import com.velrito.witty.model.wallet.AdvanceOrderModel
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.model.wallet.PayMethod
import com.velrito.witty.model.wallet.PlaceOrderModel
import com.velrito.witty.model.wallet.canUse
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.advanceOrder
import com.velrito.witty.net.http.createOrder
import com.velrito.witty.net.http.finishOrder
import com.velrito.witty.net.http.prepareFreeOrder
import com.velrito.witty.net.http.prepareOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import kotlin.properties.Delegates

class ConfirmOrderVM {

    companion object {
        /**
         * Event name posted on the default EventBus; the payload is always the current
         * AdvanceOrderModel quote.
         */
        const val EVENT_TOTAL_PRICE_CHANGED = "event_total_price_changed"
    }

    // A null old value and a null new value map to different sentinels, so they count as a change
    var activity: Int? by Delegates.observable<Int?>(null) { _, oldValue, _ ->
        if ((oldValue ?: -100) != (activity ?: -3)) {
            EventBus.getDefault().post(Event(EVENT_TOTAL_PRICE_CHANGED, advanceOrder))
        }
    }
    val fromShoppingCart: Boolean
    val goods: List<ShoppingCartModel>
    var coupon: CouponModel? = null
    var couponReduction: Int? = null
    /**
     * Latest quote from the server; every assignment posts the price event, even when the new
     * model equals the old one.
     */
    private var advanceOrder: AdvanceOrderModel by Delegates.observable(AdvanceOrderModel()) { _, _, n ->
        EventBus.getDefault().post(Event(EVENT_TOTAL_PRICE_CHANGED, n))
    }
    /**
     * Posts the price event only when the value actually flips, so setting the same value twice
     * stays silent.
     */
    var useCredit: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            EventBus.getDefault().post(Event(EVENT_TOTAL_PRICE_CHANGED, advanceOrder))
        }
    }
    /**
     * Passed as the last flag of createOrder and reset to false after a successful order, so a
     * true value applies to one placement only.
     */
    var force = false

    /**
     * Reflects the stored quote, so it changes only after advanceOrder or setAdvanceOrder replaces
     * the model.
     */
    val credit: Int
        get() {
            return advanceOrder.credit
        }

    /**
     * Of the three constructors, only the ShoppingCart one sets fromShoppingCart, which later
     * makes createOrder clear the cart.
     */
    constructor() {
        fromShoppingCart = false
        goods = emptyList()
    }

    constructor(shoppingCart: ShoppingCart) {
        fromShoppingCart = true
        // Takes only the goods the cart reports as selected at construction time; later cart
        // changes are not seen.
        goods = shoppingCart.selectedGoods()
    }

    constructor(g: List<ShoppingCartModel>) {
        fromShoppingCart = false
        goods = g
    }

    fun createOrder(scope: CoroutineScope, successCallback: (OrderModel) -> Unit, failCallback: (ApiError) -> Unit) {
        val items = mutableListOf<PlaceOrderModel>()
        // One cart entry can expand into several PlaceOrderModel items, so items may be longer
        // than goods.
        goods.forEach {
            items.addAll(it.placeOrder())
        }
        val coupons = mutableListOf<String>()
        // At most one coupon id is ever sent.
        coupon?.let {
            coupons.add(it.id)
        }
        ApiHelper.INSTANCE.createOrder(scope, items, coupons, activity, useCredit, force) {
            withContext(Dispatchers.Main) {
                // Success needs both a payload and isSuccess; a reply with neither a usable
                // success nor a failure reports ApiError.UNKNOWN.
                if (it.success != null && it.isSuccess) {
                    if (fromShoppingCart) {
                        shoppingCart.clean()
                    }
                    // force is cleared before the callback runs, so a callback that reads it sees
                    // false.
                    force = false
                    successCallback(it.success!!)
                } else if (it.failure != null) {
                    failCallback(it.failure!!)
                } else {
                    failCallback(ApiError.UNKNOWN)
                }
            }
        }
    }

    fun payOrder(
        scope: CoroutineScope,
        activity: Activity,
        order: OrderModel,
        payType: Int,
        successCallback: () -> Unit,
        failCallback: (String) -> Unit
    ) {
        // A real price above zero goes to external payment; zero or below takes the free path
        // without an Activity.
        if (order.price.real > 0) {
            payOrder(scope, activity, order.id, payType, successCallback, failCallback)
        } else {
            payFreeOrder(scope, order.id, successCallback, failCallback)
        }
    }

    private fun payOrder(
        scope: CoroutineScope,
        activity: Activity,
        id: String,
        method: Int,
        success: () -> Unit,
        failure: (String) -> Unit
    ) {
        ApiHelper.INSTANCE.prepareOrder(scope, id, method) {
            val value = it.success
            if (value != null) {
                // The payload must match its type, for example type ALIPAY with a non-null
                // alipayStr; any mismatch ends in the unsupported-type failure.
                if (value.type == PayMethod.ALIPAY && value.alipayStr != null) {
                    // The payment result is relaunched on Main before success or failure is
                    // called, and a null message falls back to the generic failure text.
                    AliPayImpl(activity).pay(scope, value) { it, msg ->
                        scope.launch(Dispatchers.Main) {
                            if (it) {
                                success()
                            } else {
                                failure(msg ?: "支付失败")
                            }
                        }
                    }
                } else if (value.type == PayMethod.WECHAT && value.wxpayInfo != null) {
                    WeChatPayImpl().pay(scope, value) { it, msg ->
                        scope.launch(Dispatchers.Main) {
                            if (it) {
                                success()
                            } else {
                                failure(msg ?: "支付失败")
                            }
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        failure("不支持的支付类型")
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    // With no success payload, the server's error description is used if present,
                    // else the generic failure text.
                    failure(it.failure?.localizedDescription ?: "支付失败")
                }
            }
        }
    }

    private fun payFreeOrder(
        scope: CoroutineScope,
        id: String,
        success: () -> Unit,
        failure: (String) -> Unit
    ) {
        // Free orders need two server steps in order, prepareFreeOrder then finishOrder; a failure
        // at either step reports that step's error.
        ApiHelper.INSTANCE.prepareFreeOrder(scope, id) {
            if (it.isSuccess) {
                ApiHelper.INSTANCE.finishOrder(scope, id) {
                    withContext(Dispatchers.Main) {
                        if (it.isSuccess) {
                            success()
                        } else {
                            failure(it.failure?.localizedDescription ?: "支付失败")
                        }
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    failure(it.failure?.localizedDescription ?: "支付失败")
                }
            }
        }
    }

    fun advanceOrder(scope: CoroutineScope, successCallback: (AdvanceOrderModel) -> Unit, failCallback: (String) -> Unit) {
        val items = mutableListOf<PlaceOrderModel>()
        goods.forEach {
            items.addAll(it.placeOrder())
        }
        val coupons = mutableListOf<String>()
        coupon?.let {
            coupons.add(it.id)
        }
        // The last argument is true exactly when no coupon is selected, e.g. coupons empty gives
        // true, one id gives false.
        ApiHelper.INSTANCE.advanceOrder(scope, items, coupons, activity, useCredit, coupons.size == 0) {
            withContext(Dispatchers.Main) {
                if (it.failure != null) {
                    failCallback(it.failure!!.localizedDescription)
                } else {
                    // A reply with neither failure nor success still yields a default model, so
                    // listeners always receive a quote.
                    val v = it.success ?: AdvanceOrderModel()
                    val co = v.bestCoupon
                    // The suggested coupon is adopted only if the user has not picked one by the
                    // time the reply arrives.
                    if (co != null && coupon == null) {
                        coupon = co
                        couponReduction = v.couponPrice
                    }
                    // Goes through the setter so the price event is posted before successCallback
                    // runs.
                    setAdvanceOrder(v)
                    successCallback(v)
                }
            }
        }
    }

    /**
     * Quotes a candidate coupon without storing it or touching advanceOrder; a missing couponPrice
     * is reported as 0.
     */
    fun check(scope: CoroutineScope, coupon: CouponModel, success: (Int) -> Unit, fail: (String) -> Unit) {
        val items = mutableListOf<PlaceOrderModel>()
        goods.forEach {
            items.addAll(it.placeOrder())
        }
        ApiHelper.INSTANCE.advanceOrder(scope, items, listOf(coupon.id), activity, useCredit, false) {
            withContext(Dispatchers.Main) {
                if (it.failure != null) {
                    fail(it.failure!!.localizedDescription)
                } else {
                    success(it.success?.couponPrice ?: 0)
                }
            }
        }
    }

    fun loadCoupons(scope: CoroutineScope, success: (List<MutableList<CouponModel>>) -> Unit) {
        // The update's results are ignored; the split uses whatever wallet.coupons holds
        // afterwards, and null coupons give two empty lists.
        walletManager.updateWallet(scope) { _, _ ->
            val enables = mutableListOf<CouponModel>()
            val disables = mutableListOf<CouponModel>()
            val coupons = walletManager.wallet.coupons ?: emptyList()
            coupons.forEach { c ->
                var canUse = false
                // canUse is overwritten for each goods item, so the last item with a group or
                // package decides; with goods [A usable, B not usable] the coupon lands in
                // disables, and empty goods disable every coupon.
                goods.forEach { g ->
                    if (g.group != null) {
                        canUse = c.canUse(g.group!!)
                    } else if (g.`package` != null) {
                        canUse = c.canUse(g.`package`!!)
                    }
                }
                if (canUse) {
                    enables.add(c)
                } else {
                    disables.add(c)
                }
            }
            scope.launch(Dispatchers.Main) {
                // The list order is fixed: enabled coupons first, disabled second.
                success(listOf(enables, disables))
            }
        }
    }

    /**
     * Lets callers inside the module install a quote and trigger the price event without a server
     * call.
     */
    internal fun setAdvanceOrder(model: AdvanceOrderModel) {
        advanceOrder = model
    }
}
