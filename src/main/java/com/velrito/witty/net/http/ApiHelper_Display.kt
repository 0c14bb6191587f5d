/*
 * Wraps the home, me, holiday and mode-switch endpoints as ApiHelper extensions. Only
 * getMonthHoliday takes an argument, and none builds a parameter object; each hands the service
 * call straight to request with the caller's scope and completion.
 */
package com.velrito.witty.net.http

import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.ChildMeModel
import com.velrito.witty.net.http.response.HomeModel
import com.velrito.witty.net.http.response.MeModel
import kotlinx.coroutines.CoroutineScope

fun ApiHelper.getHome(scope: CoroutineScope, completion: suspend (ApiResult<HomeModel>) -> Unit) {
    request(scope, service.getHome(), completion)
}

/**
 * Uses a separate service method from getHome but yields the same HomeModel type.
 */
fun ApiHelper.getHomeLogin(scope: CoroutineScope, completion: suspend (ApiResult<HomeModel>) -> Unit) {
    request(scope, service.getHomeLogin(), completion)
}

fun ApiHelper.getMe(scope: CoroutineScope, completion: suspend (ApiResult<MeModel>) -> Unit) {
    request(scope, service.getMe(), completion)
}

fun ApiHelper.getChildMe(scope: CoroutineScope, completion: suspend (ApiResult<ChildMeModel>) -> Unit) {
    request(scope, service.getChildMe(), completion)
}

/**
 * month is passed to the service as given, without any format check, and the result is a list of
 * Long values.
 */
fun ApiHelper.getMonthHoliday(scope: CoroutineScope, month: String, completion: suspend (ApiResult<List<Long>>) -> Unit) {
    request(scope, service.getMonthHoliday(month), completion)
}

/**
 * Both mode switches send no arguments and expect only a BlankModel.
 */
fun ApiHelper.switchChildMode(scope: CoroutineScope, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    request(scope, service.switchChildMode(), completion)
}

fun ApiHelper.switchParentMode(scope: CoroutineScope, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    request(scope, service.switchParentMode(), completion)
}
