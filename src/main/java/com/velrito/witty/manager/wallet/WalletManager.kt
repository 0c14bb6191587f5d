/*
 * Keeps one wallet snapshot per id in an MMKV store and keeps it current from the server.
 * updateWallet fetches the wallet, saves it as JSON through the private setter, posts
 * EVENT_WALLET_CHANGED on EventBus, then runs the caller's completion on the Main thread.
 * exchangeGoods calls the exchange endpoint and, on success, starts a refresh through
 * updateWallet. Each read of wallet decodes the stored JSON again, so callers never hold a cached
 * copy.
 */
package com.velrito.witty.manager.wallet

import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.model.wallet.WalletModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.exchangeGoods
import com.velrito.witty.net.http.getMyWallet
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class WalletManager(private val id: String) {

    companion object {

        const val EVENT_WALLET_CHANGED = "event_wallet_changed"
    }

    /**
     * Opened lazily on the first wallet read or write, keyed by the constructor id, so different
     * ids keep separate wallets.
     */
    private val mmkv by lazy { MMKV.mmkvWithID(id) }

    fun active() {
        // Refresh runs in GlobalScope and its result is discarded.
        updateWallet(GlobalScope) { _, _ -> }
    }

    fun sync(wallet: WalletModel?) {
        // A null argument leaves the stored wallet unchanged.
        wallet?.let { this.wallet = it }
    }

    var wallet: WalletModel
        @JvmName("wallet") get() {
            // A missing "wallet" key yields a fresh default WalletModel instead of null.
            return mmkv.decodeString("wallet")?.fromJson<WalletModel>() ?: WalletModel()
        }
        private set(value) {
            mmkv.encode("wallet", value.toJson())
        }

    fun getWallet(): WalletModel = wallet

    fun updateWallet(scope: CoroutineScope, completion: (success: Boolean, errorMsg: String?) -> Unit) {
        ApiHelper.INSTANCE.getMyWallet(scope) {
            // Storage and the change event happen only when the response carries a wallet;
            // completion still runs on failure.
            it.success?.let {
                wallet = it
                EventBus.getDefault().post(Event(EVENT_WALLET_CHANGED))
            }
            withContext(Dispatchers.Main) {
                // errorMsg is null whenever the response has no failure.
                completion(it.isSuccess, it.failure?.localizedDescription)
            }
        }
    }

    fun exchangeGoods(scope: CoroutineScope, productId: String, type: Int, completion: (success: Boolean, errorMsg: String?) -> Unit) {
        ApiHelper.INSTANCE.exchangeGoods(scope, productId, type) {
            val success = it.isSuccess
            // The refresh's own result is ignored, so completion reports only the exchange
            // outcome.
            if (success) updateWallet(scope) { _, _ -> }
            withContext(Dispatchers.Main) {
                completion(success, it.failure?.localizedDescription)
            }
        }
    }

    fun deinit() {
    }
}
