/*
 * Keeps per-account sets of session ids whose push notifications (type 0) or messages (type 1) are
 * blocked, stored as JSON arrays in an MMKV store named by the constructor id. Both lists load
 * once from that store at construction. Each block or unblock edits the list and rewrites its
 * cache under locker, then uploads the whole set through backupBlocker and reports the result on
 * the main thread. sync instead replaces both lists from server models without uploading.
 */
package com.velrito.witty.manager.other

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.other.model.BlockerModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.backupBlocker
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PushBlocker(id: String) {

    //region 缓存
    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID(id)
    }

    //mmkv同步
    private var blockPushCache: String
        get() = mmkv.decodeString("blockPushSessions") ?: ""
        set(value) {
            mmkv.encode("blockPushSessions", value)
        }

    //mmkv同步
    private var blockMessageCache: String
        get() = mmkv.decodeString("blockMessageSessions") ?: ""
        set(value) {
            mmkv.encode("blockMessageSessions", value)
        }
    //endregion

    //mmkv同步队列
    private val locker = Any()

    //push会话
    private val blockPushList: ArrayList<String> = blockPushCache.fromJson(
        object : TypeToken<ArrayList<String>>() {}
    ) ?: arrayListOf()

    //message会话
    private val blockMessageList: ArrayList<String> = blockMessageCache.fromJson(
        object : TypeToken<ArrayList<String>>() {}
    ) ?: arrayListOf()


    fun deinit() {
    }

    /**
     * Null leaves state untouched. Otherwise both lists are cleared and refilled, so ids absent
     * from blockers become unblocked locally, and models whose type is neither 0 nor 1 are
     * dropped.
     */
    fun sync(blockers: List<BlockerModel>?) {
        blockers ?: return
        synchronized(locker) {
            blockPushList.clear()
            blockMessageList.clear()
            blockers.forEach {
                if (it.type == 0) {
                    blockPushList.add(it.id)
                } else if (it.type == 1) {
                    blockMessageList.add(it.id)
                }
            }
            blockPushCache = toJson(blockPushList)
            blockMessageCache = toJson(blockMessageList)
        }
    }


    /**
     * Uploads the full current set rather than a change, and the local edit stays whether or not
     * the upload succeeds. completion gets the success flag and the failure's description, and is
     * invoked on Dispatchers.Main.
     */
    private fun updateBlocker(scope: CoroutineScope, completion: (Boolean, String?) -> Unit) {
        val blockers = synchronized(locker) { dicToModels() }
        ApiHelper.INSTANCE.backupBlocker(scope, blockers = blockers) { res ->
            val success = res.isSuccess
            withContext(Dispatchers.Main) {
                completion.invoke(success, res.failure?.localizedDescription)
            }
        }
    }


    /**
     * Callers hold locker. Push ids come first, then message ids: push ["a"] and message ["b"]
     * give [(a,0),(b,1)].
     */
    private fun dicToModels(): List<BlockerModel> {
        val models = arrayListOf<BlockerModel>()
        blockPushList.forEach {
            models.add(
                BlockerModel(
                    id = it,
                    type = 0
                )
            )
        }
        blockMessageList.forEach {
            models.add(
                BlockerModel(
                    id = it,
                    type = 1
                )
            )
        }
        return models
    }

    fun blockSessionPush(
        scope: CoroutineScope,
        sessionId: String,
        completion: (Boolean, String?) -> Unit
    ) {
        // If the session is already blocked, completion fires at once on the caller's thread with
        // success, and nothing is uploaded.
        if (isBlockedPush(sessionId)) {
            completion.invoke(true, null)
            return
        }
        synchronized(locker) {
            blockPushList.add(sessionId)
            blockPushCache = toJson(blockPushList)
        }
        updateBlocker(scope, completion = completion)
    }

    fun unblockSessionPush(
        scope: CoroutineScope,
        sessionId: String,
        completion: (Boolean, String?) -> Unit
    ) {
        // This still uploads when sessionId is absent; remove drops only the first matching entry.
        synchronized(locker) {
            blockPushList.remove(sessionId)
            blockPushCache = toJson(blockPushList)
        }
        updateBlocker(scope, completion)
    }

    fun isBlockedPush(sessionId: String): Boolean {
        var blocked = false
        synchronized(locker) {
            blocked = blockPushList.contains(sessionId)
        }
        return blocked
    }


    fun blockSessionMessage(
        scope: CoroutineScope,
        sessionId: String,
        completion: (Boolean, String?) -> Unit
    ) {
        // Same short-circuit as blockSessionPush.
        if (isBlockedMessage(sessionId)) {
            completion.invoke(true, null)
            return
        }
        synchronized(locker) {
            blockMessageList.add(sessionId)
            blockMessageCache = toJson(blockMessageList)
        }
        updateBlocker(scope, completion = completion)
    }

    fun unblockSessionMessage(
        scope: CoroutineScope,
        sessionId: String,
        completion: (Boolean, String?) -> Unit
    ) {
        synchronized(locker) {
            blockMessageList.remove(sessionId)
            blockMessageCache = toJson(blockMessageList)
        }
        updateBlocker(scope, completion)
    }

    fun isBlockedMessage(sessionId: String): Boolean {
        var blocked = false
        synchronized(locker) {
            blocked = blockMessageList.contains(sessionId)
        }
        return blocked
    }
}
