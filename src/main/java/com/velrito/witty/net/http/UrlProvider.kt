/*
 * Keeps the socket URI persisted in MMKV under the given id, refreshes it from the server, and
 * fetches an upload URL on demand. sync answers from the cache first and refreshes in the
 * background. A refreshed value that differs from the earlier cached one is passed to the listener
 * set by setSocketUriChanged.
 */
package com.velrito.witty.net.http

import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.other.LocationManager
import com.tencent.mmkv.MMKV
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

class UrlProvider(private val id: String) {
    private val mmkv = MMKV.mmkvWithID(id)

    private var socketUriChanged: ((String) -> Unit)? = null

    private var uploadUrl: String? = null;

    private var socketUri: String? = mmkv.decodeString("socketUri")

    private fun setSocketUriCache(cache: String) {
        val oldValue = socketUri
        mmkv.encode("socketUri", cache)
        socketUri = cache
        // The first value ever stored does not count as a change, so the listener fires only when
        // a cached URI is replaced.
        if(oldValue != null && oldValue != cache) {
            socketUriChanged?.invoke(cache)
        }
    }

    fun setSocketUriChanged(changed: (String) -> Unit) {
        socketUriChanged = changed
    }

    // Blocks the calling thread until the upload URL request has finished.
    val uploadUri: String? get() {
        // A cached URL that lacks an http scheme is fetched again on each call.
        if(uploadUrl == null || uploadUrl?.startsWith("http") != true) {
            val countDownLatch = CountDownLatch(1)
            ApiHelper.INSTANCE.getUploadUrl(GlobalScope) {
                uploadUrl = it.success
                countDownLatch.countDown()
            }
            try {
                countDownLatch.await()
            } catch (error: Exception) {

            }
        }
        return uploadUrl?.let { if (it.startsWith("http")) it else it.http };
    }

    fun sync(retry: Boolean = false, completion: (String) -> Unit) {
        socketUri?.let {
            // The background refresh gets a no-op completion, so the caller is answered only once.
            completion(it)
            syncInternal(retry) {}
        } ?: syncInternal(retry, completion)
    }

    private fun syncInternal(retry: Boolean, completion: (String) -> Unit) {
        ApiHelper.INSTANCE.sync(GlobalScope, LocationManager.INSTANCE.location) {
            val uriResultModel = it.success
            uriResultModel?.WSS?.let { wss ->
                setSocketUriCache(wss)
                completion(wss)
            } ?: run {
                // With no WSS value, the request is retried every second while an account exists
                // and the upload screen is not showing.
                if (retry && accountManager.hasAccount && !appContext.uploadShowing) {
                    delay(1 * 1000)
                    syncInternal(retry, completion);
                }
            }

            if(it.failure?.code == ApiError.VERSION_INVALID.code) {
                EventBus.getDefault()
                        .post(Event("event_current_version_invalid", it.failure?.localizedDescription))
            }
        }
    }

    fun deinit() {
    }
}
