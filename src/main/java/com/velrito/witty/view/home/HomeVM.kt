/*
 * Loads the home page model with a cache-first, then network approach. The cached HomeModel stored
 * in MMKV is delivered on the main thread right away. The network request is then chosen by
 * whether an account exists. A successful response overwrites the cache and is delivered again, so
 * the completion can run twice, and the first call may pass null.
 */
package com.velrito.witty.view.home

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.getHome
import com.velrito.witty.net.http.getHomeLogin
import com.velrito.witty.net.http.response.HomeModel
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeVM {

    private val mmkv = MMKV.defaultMMKV()

    fun loadHome(scope: CoroutineScope, completion: (HomeModel?) -> Unit) {
        val cacheHome = readHomeCache()
        // This runs even when nothing is cached, so the caller first receives null in that case.
        scope.launch(Dispatchers.Main) { completion(cacheHome) }
        // A failed result is ignored, so the caller keeps only the cached value from the first
        // callback.
        val request: suspend (ApiResult<HomeModel>) -> Unit = { r ->
            if (r.isSuccess) {
                val home = r.success
                // The cache is written before delivery, so the next loadHome call starts from this
                // response.
                writeHomeCache(home)
                withContext(Dispatchers.Main) { completion(home) }
            }
        }
        if(accountManager.hasAccount){
            ApiHelper.INSTANCE.getHomeLogin(scope,request)
        }else{
            ApiHelper.INSTANCE.getHome(scope, request)
        }
    }

    private fun readHomeCache(): HomeModel? {
        // The "HomeCache" key must match writeHomeCache. If the key is absent, decodeString
        // returns null and the safe call gives null.
        return mmkv.decodeString("HomeCache")?.fromJson(object : TypeToken<HomeModel>() {})
    }

    private fun writeHomeCache(home: HomeModel?) {
        mmkv.encode("HomeCache", home?.toJson())
    }
}
