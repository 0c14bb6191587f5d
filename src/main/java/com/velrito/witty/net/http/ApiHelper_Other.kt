/*
 * Wraps general endpoints for the upload address, sync, version update, feedback and online
 * status, plus a bridge for actions coming from a web view. jsApi checks the action's link and
 * callback name before any request. It builds a URL on one fixed host and sends the action's
 * parameters there. A non-null result comes back as a script call string; every rejection or
 * failure gives null.
 */
package com.velrito.witty.net.http

import android.net.Uri
import com.google.gson.JsonNull
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.other.Location
import com.velrito.witty.net.http.request.FeedbackParameter
import com.velrito.witty.net.http.request.SyncParameter
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.URIResultModel
import com.velrito.witty.widget.JSAction
import kotlinx.coroutines.CoroutineScope

/**
 * 获取上传地址
 */
fun ApiHelper.getUploadUrl(scope: CoroutineScope, completion: suspend (ApiResult<String>) -> Unit) {
    request(scope, service.getUploadUrl(), completion)
}

/**
 * 同步
 */
fun ApiHelper.sync(scope: CoroutineScope, location: Location? = null, completion: suspend (ApiResult<URIResultModel>) -> Unit) {
    // A null location sends an empty coordinate list.
    val latitudes = location?.toCoordinates() ?: listOf()
    val parameter = SyncParameter(latitudes)
    request(scope, service.sync(parameter), completion)
}

/**
 * 更新版本
 */
fun ApiHelper.updateVersion(scope: CoroutineScope, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // The version update reuses SyncParameter with no coordinates.
    val parameter = SyncParameter(listOf())
    request(scope, service.updateVersion(parameter), completion)
}

/**
 * 反馈
 */
fun ApiHelper.feedback(scope: CoroutineScope, feedback: FeedbackParameter, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    request(scope, service.feedback(feedback), completion)
}

/**
 * 发送在线
 */
fun ApiHelper.sendActive(scope: CoroutineScope, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    request(scope, service.sendActive(), completion)
}

/**
 * 调用js的api
 */
fun ApiHelper.jsApi(action: JSAction, completion: (String?) -> Unit) {

    val link = action.link
    val callback = action.callback
    // If either field is missing, completion gets null and no request is made.
    if (link == null || callback == null) {
        completion(null)
        return
    }

    // The link is appended directly after the host, so its first characters decide how the URL
    // parses.
    val url = "https://$JS_API_HOST$link"
    // Both checks must pass. A callback like "app.onResult" passes, while "f()" fails. A link
    // starting with "@" would turn the fixed host into user info and change the parsed host, which
    // the URL check rejects.
    if (!JS_CALLBACK_NAME.matches(callback) || !isJsApiUrl(url)) {
        completion(null)
        return
    }

    val linkPar = action.linkPar
    // A missing or JSON-null parameter is replaced by an empty BlankModel.
    val param = if (linkPar == null || linkPar is JsonNull) BlankModel()
    else linkPar

    request(url, null, param, true) { result, _ ->
        if (result != null) {
            val map = hashMapOf<String, Any?>()
            map["path"] = link
            map["data"] = result
            // The result is a call string of the form callback({"path":link,"data":result}).
            val response = "$callback(${map.toJson()})"
            completion(response)
        } else {
            completion(null)
        }
    }
}

private const val JS_API_HOST = "router.api.example"

/**
 * The name must be identifier segments joined by dots. Each segment starts with a letter, "_" or
 * "$", then word characters or "$". Because matches() tests the whole string, nothing may follow
 * the last segment.
 */
private val JS_CALLBACK_NAME = Regex("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")

private fun isJsApiUrl(url: String): Boolean {
    val uri = Uri.parse(url)
    // The host must equal the fixed host exactly, and any user info fails.
    return uri.userInfo == null && uri.host == JS_API_HOST
}
