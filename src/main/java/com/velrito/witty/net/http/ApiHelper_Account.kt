/*
 * Wraps the account endpoints as ApiHelper extension functions. Each one packs its arguments into
 * either a parameter class or a string-keyed map, calls the matching service method, and hands
 * that result with the caller's scope and completion to request. Because these functions are not
 * suspend, the service method runs as an argument before request is entered. No state is kept
 * between calls. The ApiResult type of each completion sets the response model, such as
 * LoginResultModel for login, quickLogin and register.
 */
package com.velrito.witty.net.http

import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.net.http.request.GetAccountParameter
import com.velrito.witty.net.http.request.LoginParameter
import com.velrito.witty.net.http.request.QuickLoginParameter
import com.velrito.witty.net.http.request.RegisterParameter
import com.velrito.witty.net.http.request.RegisterTokenParameter
import com.velrito.witty.net.http.request.SendSmsParameter
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.LoginResultModel
import com.velrito.witty.model.account.AccountModel
import kotlinx.coroutines.CoroutineScope

fun ApiHelper.sendLoginCode(scope: CoroutineScope, phone: String, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val parameter = SendSmsParameter(phone)
    request(scope, service.sendLoginCode(parameter), completion)
}

/**
 * Sends the phone, the code and a device-info string together; this gets back the same
 * LoginResultModel as register.
 */
fun ApiHelper.login(scope: CoroutineScope, phone: String, code: String, deviceInfo: String, completion: suspend (ApiResult<LoginResultModel>) -> Unit) {
    val parameter = LoginParameter(phone, code, deviceInfo)
    request(scope, service.login(parameter), completion)
}

fun ApiHelper.sendChangePhoneCode(scope: CoroutineScope, phone: String, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // Built as a map rather than a parameter class, so the key phone is the only contract with the
    // service.
    val parameter: MutableMap<String, Any> = HashMap()
    parameter["phone"] = phone
    request(scope, service.sendChangePhoneCode(parameter), completion)
}

fun ApiHelper.changePhone(scope: CoroutineScope, oldPhone: String, oldCode: String, newPhone: String, newCode: String, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val parameter: MutableMap<String, Any> = HashMap()
    // Both pairs go in one request: phones under old and new, codes under oldCode and newCode.
    parameter["old"] = oldPhone
    parameter["new"] = newPhone
    parameter["oldCode"] = oldCode
    parameter["newCode"] = newCode
    request(scope, service.changePhone(parameter), completion)
}

/**
 * jcode is wrapped unchanged; the result type matches login and register.
 */
fun ApiHelper.quickLogin(scope: CoroutineScope, jcode: String, completion: suspend (ApiResult<LoginResultModel>) -> Unit) {
    val parameter = QuickLoginParameter(jcode)
    request(scope, service.quickLogin(parameter), completion)
}

/**
 * deviceId goes to the service as a plain argument, with no parameter object.
 */
fun ApiHelper.logout(scope: CoroutineScope, deviceId: String, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    request(scope, service.logout(deviceId), completion)
}

/**
 * Takes no input beyond scope and completion and expects only a BlankModel.
 */
fun ApiHelper.cancel(scope: CoroutineScope, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    request(scope, service.cancel(), completion)
}

fun ApiHelper.register(scope: CoroutineScope, phone: String, info: AccountInfo, deviceInfo: String, completion: suspend (ApiResult<LoginResultModel>) -> Unit) {
    val parameter = RegisterParameter(phone, info, deviceInfo)
    request(scope, service.register(parameter), completion)
}

/**
 * mmid is not part of the parameter object but goes to the service as a separate argument. A
 * null token is passed through unchanged.
 */
fun ApiHelper.registerToken(scope: CoroutineScope, mmid: String, token: String?, version: String, platform: String, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val parameter = RegisterTokenParameter(token, version, platform)
    request(scope, service.registerToken(mmid, parameter), completion)
}

fun ApiHelper.getAccount(scope: CoroutineScope, byId: String, completion: suspend (ApiResult<AccountModel>) -> Unit) {
    // byId is wrapped in GetAccountParameter, and the response is parsed as an AccountModel.
    val parameter = GetAccountParameter(byId)
    request(scope, service.getAccount(parameter), completion)
}

fun ApiHelper.updateInfo(scope: CoroutineScope, byUser: String, info: AccountInfo, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val parameter: MutableMap<String, Any> = HashMap()
    parameter["byUser"] = byUser
    // info is stored in the map as the AccountInfo object itself, and field carries the fixed
    // string info beside it.
    parameter["info"] = info
    parameter["field"] = "info"
    request(scope, service.updateInfo(parameter), completion)
}
