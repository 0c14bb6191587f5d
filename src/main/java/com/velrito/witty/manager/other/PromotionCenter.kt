/*
 * Singleton that reports app activity at most once per day for a logged-in account, keeping the
 * time of the last report in MMKV.
 */
package com.velrito.witty.manager.other

import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.isToday
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.HttpResult
import com.velrito.witty.net.http.sendActive
import com.tencent.mmkv.MMKV
import java.util.Date
import kotlinx.coroutines.GlobalScope

/*
 * description: 推广中心
 */
class PromotionCenter private constructor() {

    companion object {
        val INSTANCE = Singleton.value
    }

    private object Singleton {
        val value = PromotionCenter()
    }

    private val mmkv by lazy { MMKV.defaultMMKV() }
    /**
     * Defaults to 0, the epoch, which is never today, so the first call with an account sends.
     */
    private var activeDate: Long
        get() = mmkv.decodeLong("PromotionCenter/activeDate", 0)
        set(value) {
            mmkv.encode("PromotionCenter/activeDate", value)
        }

    // 创建时尝试发送 active
    init {
        sendActive()
    }

    fun sendActive() {
        if (!accountManager.hasAccount) {
            return
        }
        if (Date(activeDate).isToday()) {
            return
        }
        ApiHelper.INSTANCE.sendActive(GlobalScope) {
            // Any result other than NOT_REACHED stamps the time, so only that outcome allows
            // another attempt on the same day.
            if (it.result != HttpResult.NOT_REACHED) {
                activeDate = Date().getTrueTime()
            }
        }
    }
}
