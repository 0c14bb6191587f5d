/*
 * Confirms a course purchase before payment, either for goods handed in by launch or for the
 * account's shoppingCart. onCreate picks the purchase mode, builds a ConfirmOrderVM over the
 * matching goods, loads coupons and then asks the view model to price the order. Priced results
 * arrive as an EventBus event whose AdvanceOrderModel refreshes the coupon, credit and total
 * views; that handler is the only place advanceOrder is assigned. The activity, coupon and credit
 * controls change fields on the view model and request pricing again. Submitting opens a payment
 * dialog, then creates and pays the order and shows BuyCourseResultActivity before closing.
 */
package com.velrito.witty.view.curriculum

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.reflect.TypeToken
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.shoppingCart
import com.velrito.witty.manager.wallet.ShoppingCartModel
import com.velrito.witty.model.wallet.AdvanceOrderModel
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.getPointYuan
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.curriculum.adapter.SubmitOrderAdapter
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.DiscountDialog
import com.velrito.witty.view.dialog.PaymentDialog
import com.velrito.witty.view.me.coupon.SelectCouponActivity

import kotlinx.android.synthetic.main.activity_submit_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 提交订单页,购买课程确认订单
 */
class SubmitOrderActivity : BaseActivity() {

    /**
     * Purchase mode: it decides whether the view model is built from the static cartModelList or
     * from shoppingCart, and it is saved across recreation as a Serializable.
     */
    enum class Type {
        DIRECT_PURCHASE, // 直接购买
        SHOPPING_CART_SETTLEMENT // 购物车结算
    }

    private val adapter by lazy { SubmitOrderAdapter() }

    /**
     * Assigned in initView, so onCreate must call initView before anything reads it.
     */
    private lateinit var confirmOrderVM: ConfirmOrderVM

    // api获取的订单完整信息
    private var advanceOrder: AdvanceOrderModel? = null

    // 优惠券个数
    private var couponCount = 0

    private var type = Type.DIRECT_PURCHASE

    companion object {

        private const val EXTRA_TYPE = "extra_type"

        private const val REQUEST_CODE_COUPON = 100

        /**
         * Goods for a direct purchase are held here rather than in the Intent, so they live only
         * as long as the process; onDestroy clears them once the screen is finishing.
         */
        private var cartModelList: List<ShoppingCartModel>? = null

        fun launch(context: Context, groupList: List<ShoppingCartModel>) {
            val intent = Intent(context, SubmitOrderActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.DIRECT_PURCHASE)
            cartModelList = groupList.toJson().fromJson(object : TypeToken<List<ShoppingCartModel>>() {})
            context.startActivity(intent)
        }

        /**
         * Passes no goods, because in this mode the view model reads the account's shoppingCart.
         */
        fun launchForShoppingCart(context: Context) {
            val intent = Intent(context, SubmitOrderActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.SHOPPING_CART_SETTLEMENT)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_order)
        // After recreation the saved mode wins and falls back to DIRECT_PURCHASE; a fresh launch
        // without the extra falls back to SHOPPING_CART_SETTLEMENT.
        type = if (savedInstanceState != null) {
            savedInstanceState.getSerializable(EXTRA_TYPE) as? Type ?: Type.DIRECT_PURCHASE
        } else {
            intent?.getSerializableExtra(EXTRA_TYPE) as? Type ?: Type.SHOPPING_CART_SETTLEMENT
        }
        initView()
        initListener()
        // The goods list comes from the view model that initView just created.
        adapter.setList(confirmOrderVM.goods)
        // Registered once the views exist, because onEventBus writes to them.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // The shared list is cleared only when the screen is really leaving; after a configuration
        // change the recreated activity reads cartModelList again in initView.
        if (isFinishing) {
            cartModelList = null
        }
    }

    private fun initView() {
        // Both scroll directions are switched off, so the list itself never scrolls.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollHorizontally() = false

            override fun canScrollVertically() = false
        }
        recyclerView.adapter = adapter
        // Without an animator, items redraw without change animations when the order is repriced.
        recyclerView.itemAnimator = null
        confirmOrderVM = if (type == Type.DIRECT_PURCHASE) {
            // cartModelList is copied into a new ArrayList; if it is null, for example after being
            // cleared, the order starts with no goods.
            val list = ArrayList<ShoppingCartModel>()
            cartModelList?.let { list.addAll(it) }
            ConfirmOrderVM(list)
        } else {
            ConfirmOrderVM(shoppingCart)
        }
        // The loading indicator stays up until pricing reports success or failure, and pricing is
        // only requested after coupons load, so couponCount is already set.
        showLoading()
        confirmOrderVM.loadCoupons(
            scope = lifecycleScope,
            success = { couponsList ->
                val list = ArrayList<CouponModel>()
                if (couponsList.isNotEmpty()) {
                    // Only the first returned group is counted: for groups [[a, b], [c]],
                    // couponCount becomes 2.
                    list.addAll(couponsList.first())
                }
                couponCount = list.size
                confirmOrderVM.advanceOrder(
                    scope = lifecycleScope,
                    successCallback = { dismissLoading() },
                    failCallback = { dismissLoading() }
                )
            }
        )
    }

    private fun initListener() {
        title_bar.setLeftClickListener(View.OnClickListener { finish() })

        layout_active.setOnClickListener {
            // Taps are ignored until a priced order has arrived.
            val model = advanceOrder ?: return@setOnClickListener
            if (model.activity.isNotEmpty()) {
                // Only the first offered activity is shown, and the dialog starts checked when the
                // view model already holds one.
                val intValue = model.activity.first()
                DiscountDialog(
                    context = this@SubmitOrderActivity,
                    activity = intValue,
                    checked = confirmOrderVM.activity != null
                ).setOKListener { isChecked, _ ->
                    if (isChecked) {
                        confirmOrderVM.activity = intValue
                    } else {
                        confirmOrderVM.activity = null
                    }
                    // Any change to the activity choice triggers repricing, which reaches the
                    // views through onEventBus.
                    showLoading()
                    confirmOrderVM.advanceOrder(
                        scope = lifecycleScope,
                        successCallback = { dismissLoading() },
                        failCallback = { dismissLoading() }
                    )
                }.show()
            }
        }

        layout_coupon.setOnClickListener {
            // The picker opens only when at least one coupon was counted. It receives the view
            // model itself, and a RESULT_OK return leads to repricing in onActivityResult.
            if (couponCount > 0) {
                SelectCouponActivity.launch(
                    activity = this@SubmitOrderActivity,
                    vm = confirmOrderVM,
                    requestCode = REQUEST_CODE_COUPON
                )
            }
        }

        layout_integral.setOnClickListener {
            // The radio's selected state drives useCredit; onEventBus later syncs it back from the
            // view model.
            radio_integral.isSelected = !radio_integral.isSelected
            confirmOrderVM.useCredit = radio_integral.isSelected
            showLoading()
            confirmOrderVM.advanceOrder(
                scope = lifecycleScope,
                successCallback = { dismissLoading() },
                failCallback = { dismissLoading() }
            )
        }

        btn_submit.setOnClickListener { createOrderAndPay() }
    }

    private fun createOrderAndPay() {
        // Does nothing until a priced order exists; the dialog title shows that order's real
        // price.
        advanceOrder?.let {
            PaymentDialog(this@SubmitOrderActivity)
                .setTitle("支付￥${it.price.realPriceYuan()}")
                .setPayListener { payment ->
                    // 0: 微信, 1: 支付宝
                    createOrderAndPay(
                        when (payment) {
                            PaymentDialog.Payment.WECHAT -> 0
                            PaymentDialog.Payment.ALIPAY -> 1
                        }
                    )
                }
                .show()
        }
    }

    /**
     * Success and failure both open the result screen and close this one.
     */
    private fun onBuyCourseFinished(
        buySuccess: Boolean,
        description: String? = null
    ) {
        BuyCourseResultActivity.launch(
            activity = this,
            result = buySuccess,
            description = description
        )
        finish()
    }

    private fun createOrderAndPay(payType: Int) {
        showLoading()
        // Creation and payment run one after the other, and every final callback dismisses the
        // loading indicator.
        confirmOrderVM.createOrder(
            scope = lifecycleScope,
            successCallback = { orderModel ->
                confirmOrderVM.payOrder(
                    scope = lifecycleScope,
                    activity = this@SubmitOrderActivity,
                    order = orderModel,
                    payType = payType,
                    successCallback = {
                        dismissLoading()
                        onBuyCourseFinished(true)
                    },
                    failCallback = {
                        dismissLoading()
                        onBuyCourseFinished(false, "支付失败，原因：$it")
                    }
                )
            },
            failCallback = {
                dismissLoading()
                if (it.code == ApiError.REBUY.code) {
                    CustomDialog(this@SubmitOrderActivity)
                        .setTitle("提示")
                        .setMessage("当前课程已经购买，是否还要购买")
                        .setConfirmListener("购买") {
                            confirmOrderVM.force = true
                            createOrderAndPay(payType)
                        }
                        .setCancelListener("取消")
                        .show()
                } else {
                    // Any other creation error keeps the user on this screen so they can submit
                    // again.
                    toast("创建订单失败，请重试")
                }
            }
       )
    }

    private inner class DismissOnError : (String) -> Unit {
        override fun invoke(it: String) {
            dismissLoading()
        }
    }

    /**
     * Runs after the coupon picker returns RESULT_OK and reprices with whatever coupon the view
     * model now holds.
     */
    private fun onSelectCoupon() {
        showLoading()
        confirmOrderVM.advanceOrder(
            scope = lifecycleScope,
            successCallback = { dismissLoading() },
            failCallback = { dismissLoading() }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_COUPON) {
                onSelectCoupon()
            }
        }
    }

    /**
     * Delivered on the main thread because the handler updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_total_price_changed" -> {
                // Events whose obj1 is not an AdvanceOrderModel are dropped without changing any
                // state.
                val model = event.obj1 as? AdvanceOrderModel
                if (model == null) {
                    return
                }
                advanceOrder = model
                // 优惠
                if (confirmOrderVM.coupon == null) {
                    // 没有选择优惠券
                    if (couponCount > 0) {
                        dt_coupon.setMoreText("${couponCount}张")
                    } else {
                        dt_coupon.setMoreText("暂无可用")
                    }
                } else {
                    dt_coupon.setMoreText("-￥${confirmOrderVM.couponReduction?.getPointYuan()}")
                }

                // 积分
                val credit = model.credit
                // A credit of 5 shows "可用5积分抵用5元", so this text puts credits and yuan at one to
                // one.
                if (credit > 0) {
                    layout_integral.visible()
                    dt_integral.setTitleText("可用${credit}积分抵用${credit}元")
                    // Keeps the radio in step with the view model, so a repriced order does not
                    // undo the user's choice.
                    radio_integral.isSelected = confirmOrderVM.useCredit
                } else {
                    layout_integral.gone()
                }

                // 总额
                tv_sum_price.text = model.price.realPriceYuan()
                // The discount line appears only when the price carries a positive reduction.
                if (model.price.reduction > 0) {
                    tv_discount.visible()
                    tv_discount.text = "已优惠：￥${model.price.reductionYuan()}"
                } else {
                    tv_discount.gone()
                }
            }
            else -> {

            }
        }
    }
}
