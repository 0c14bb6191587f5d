/*
 * Wraps the order endpoints of the API. Each function packs its arguments into a string-keyed map,
 * or passes a ready-made parameter object, and hands the matching service call to
 * ApiHelper.request. The caller's scope and the typed completion go along with that call. The
 * functions share no state here, so any order between quoting, creating, paying for or finishing
 * an order is left to the callers.
 */
package com.velrito.witty.net.http

import com.velrito.witty.model.wallet.AdvanceOrderModel
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.model.wallet.PayModel
import com.velrito.witty.model.wallet.PlaceOrderModel
import com.velrito.witty.net.http.request.GetOrdersParameter
import com.velrito.witty.net.http.response.BlankModel
import kotlinx.coroutines.CoroutineScope

//创建订单
fun ApiHelper.createOrder(scope: CoroutineScope, goodsList: List<PlaceOrderModel>, couponIdList: List<String>,
    activity: Int? = null, useCredit : Boolean = true, force : Boolean = false, completion: suspend (ApiResult<OrderModel>) -> Unit) {
    // The keys are the request field names, so the useCredit argument goes out under
    // "tryUseCredit".
    val map = hashMapOf<String, Any>()
    map["goodsList"] = goodsList
    map["couponIdList"] = couponIdList
    map["tryUseCredit"] = useCredit
    map["force"] = force
    // When activity is null its key is left out entirely rather than sent as null, since the map
    // only holds non-null values.
    if (activity != null){
        map["activity"] = activity
    }
    request(scope, service.createOrder(map), completion)
}

/**
 * 下单提前看看费用
 */
fun ApiHelper.advanceOrder(scope: CoroutineScope, goodsList: List<PlaceOrderModel>, couponIdList: List<String>,
    activity: Int? = null, useCredit : Boolean = true, tryFindMaxCoupon: Boolean = true, completion: suspend (ApiResult<AdvanceOrderModel>) -> Unit) {
    val map = hashMapOf<String, Any>()
    map["goodsList"] = goodsList
    map["couponIdList"] = couponIdList
    map["tryUseCredit"] = useCredit
    // This quote call differs from createOrder in two ways: it sends tryFindMaxCoupon and no force
    // flag. Both credit and coupon search default to true.
    map["tryFindMaxCoupon"] = tryFindMaxCoupon
    if (activity != null){
        map["activity"] = activity
    }
    request(scope, service.advanceOrder(map), completion)
}

/**
 * 准备支付
 */
fun ApiHelper.prepareOrder(scope: CoroutineScope, orderId: String, payMethod: Int, completion: suspend (ApiResult<PayModel>) -> Unit) {
    // The paid path sends a payment method, while prepareFreeOrder below sends only the order id
    // to a separate endpoint.
    val map = hashMapOf<String, Any>()
    map["orderId"] = orderId
    map["payMethod"] = payMethod
    request(scope, service.prepareOrder(map), completion)
}

/**
 * 准备支付
 */
fun ApiHelper.prepareFreeOrder(scope: CoroutineScope, orderId: String, completion: suspend (ApiResult<PayModel>) -> Unit) {
    val map = hashMapOf<String, Any>()
    map["orderId"] = orderId
    request(scope, service.prepareFreeOrder(map), completion)
}

//完成订单
fun ApiHelper.finishOrder(scope: CoroutineScope, orderId: String,
    completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val map = hashMapOf<String, Any>()
    map["orderId"] = orderId
    request(scope, service.finishOrder(map), completion)
}

//获取订单列表
fun ApiHelper.getOrders(
    scope: CoroutineScope,
    parameter: GetOrdersParameter,
    completion: suspend (ApiResult<List<OrderModel>>) -> Unit
) {
    // The caller's parameter object is forwarded as is, with no map built.
    request(scope, service.getOrders(parameter), completion)
}

//退款
fun ApiHelper.refundOrder(scope: CoroutineScope, orderId: String, content: String,
    completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val map = hashMapOf<String, Any>()
    map["orderId"] = orderId
    // A refund always sends a one-element typeList with a fixed code, while complaintOrder
    // forwards whatever list the caller gives.
    map["typeList"] = listOf(3)
    map["content"] = content
    request(scope, service.refundOrder(map), completion)
}

/**
 * Unlike its neighbours, the completion here runs with the ApiResult as its receiver, so callers
 * read it through this.
 */
fun ApiHelper.createCoinOrder(scope: CoroutineScope, price: Int, completion: suspend ApiResult<OrderModel>.() -> Unit) {
    val map = hashMapOf<String, Any?>()
    map["price"] = price
    // The name and description are fixed text built around price. For example, price 10 puts 10
    // into the description string.
    map["name"] = "购买喵饼"
    map["desc"] = "购买${price}个喵饼"
    request(scope, service.createCoinOrder(map), completion)
}

fun ApiHelper.complaintOrder(scope: CoroutineScope, orderId: String, typeList: List<Int>, content: String, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val map = hashMapOf<String, Any?>()
    map["orderId"] = orderId
    map["typeList"] = typeList
    map["content"] = content
    request(scope, service.complaintOrder(map), completion)
}
