package com.velrito.witty.net.http

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.apiGson
import com.velrito.witty.net.OkHttpFactory
import com.velrito.witty.net.http.interceptor.EncryptInterceptor
import com.velrito.witty.net.http.response.ApiResponse
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call as HttpCall
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 接口请求入口，各接口方法见 ApiHelper_*.kt
 */
object ApiHelper {
    const val BASE_URL = "https://api.example"

    /**
     * Kotlin callers reach the object as ApiHelper.INSTANCE too, as Java does.
     */
    val INSTANCE: ApiHelper
        get() = this

    val service: ApiService = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(OkHttpFactory.apiClient)
            .addConverterFactory(GsonConverterFactory.create(apiGson))
            .build()
            .create(ApiService::class.java)

    /**
     * Runs the call on the IO dispatcher of scope. A response whose status is not 1000 reaches
     * completion as ApiResult.failure with that status; no response at all as BAD_NETWORK.
     */
    fun <T> request(scope: CoroutineScope, call: Call<ApiResponse<T>>, completion: suspend (ApiResult<T>) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val result = try {
                val body = call.execute().body()
                if (body == null) ApiResult.failure(ApiError.RESPONSE_ERROR)
                else ApiError.createError(body.status, body.message ?: "")?.let { ApiResult.failure<T>(it) }
                        ?: ApiResult.success(body)
            } catch (e: IOException) {
                ApiResult.failure<T>(ApiError.BAD_NETWORK)
            } catch (e: RuntimeException) {
                ApiResult.failure<T>(ApiError.ENCODE_ERROR)
            }
            completion(result)
        }
    }

    /**
     * Posts param as JSON to a full url outside ApiService (encrypt false sends it as it is).
     * completion gets the envelope's data on success, else null and the error.
     */
    fun request(url: String, headers: Map<String, String>?, param: Any, encrypt: Boolean,
                completion: (JsonElement?, ApiError?) -> Unit) {
        val request = Request.Builder()
                .url(url)
                .apply { headers?.forEach { (k, v) -> header(k, v) } }
                .apply { if (!encrypt) header(EncryptInterceptor.DISABLE_ENCRYPT, "true") }
                .post(apiGson.toJson(param).toRequestBody("application/json; charset=UTF-8".toMediaTypeOrNull()))
                .build()
        OkHttpFactory.apiClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: HttpCall, e: IOException) {
                completion(null, ApiError.BAD_NETWORK)
            }

            override fun onResponse(call: HttpCall, response: Response) {
                val body = try {
                    apiGson.fromJson<ApiResponse<JsonElement>>(response.body?.string(),
                            object : TypeToken<ApiResponse<JsonElement>>() {}.type)
                } catch (e: Exception) {
                    null
                } finally {
                    response.close()
                }
                val error = if (body == null) ApiError.RESPONSE_ERROR else ApiError.createError(body.status, body.message ?: "")
                completion(if (error == null) body?.data else null, error)
            }
        })
    }
}
