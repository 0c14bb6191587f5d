/*
 * Stores accounts, queued websocket requests and upload tasks in one ObjectBox store named
 * "Common" under the app's database directory. Callers hand in model objects: each is turned into
 * an entity with toEntity before put, and stored entities are turned back with toModel on reads.
 * Accounts are matched by their string id and uploads by a digest of the file at the model's path,
 * both compared case-sensitively. When a model's dbId is 0, the dbId of the matching stored row is
 * looked up first and written into the model before it is saved.
 */
package com.velrito.witty.db

import com.velrito.witty.common.ext.getAppContext
import com.velrito.witty.common.ext.getDbDir
import com.velrito.witty.common.ext.getDigest
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.MyObjectBox
import com.velrito.witty.model.account.Account
import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.account.Account_
import com.velrito.witty.model.media.Upload
import com.velrito.witty.model.media.UploadModel
import com.velrito.witty.model.media.Upload_
import com.velrito.witty.net.websocket.core.Request
import com.velrito.witty.net.websocket.core.Request_
import com.velrito.witty.net.websocket.core.WSRequest
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.kotlin.query
import io.objectbox.query.QueryBuilder.StringOrder
import java.io.File

class CommonDatabase {
    /**
     * Opened when the object is constructed, while the three boxes below are created from it only
     * on first use.
     */
    private val boxStore: BoxStore = MyObjectBox.builder()
        .androidContext(getAppContext())
        .baseDirectory(getAppContext().getDbDir())
        .name("Common")
        .build()
    private val accountBox: Box<Account> by lazy { boxStore.boxFor(Account::class.java) }
    private val requestBox: Box<Request> by lazy { boxStore.boxFor(Request::class.java) }
    private val uploadBox: Box<Upload> by lazy { boxStore.boxFor(Upload::class.java) }

    fun insertOrReplace(model: AccountModel) {
        if (model.dbId == 0L) {
            // Yields null when no account has this id, which leaves dbId at 0.
            val id = accountBox.query { equal(Account_.id, model.id, StringOrder.CASE_SENSITIVE) }.property(Account_.dbId).findLong()
            model.dbId = id ?: 0L
        }
        accountBox.put(model.toEntity())
    }

    fun updateAccount(id: String, info: AccountInfo) {
        // Only the first matching account is changed, and an unknown id changes nothing; the info
        // is stored as its JSON text.
        accountBox.query { equal(Account_.id, id, StringOrder.CASE_SENSITIVE) }.findFirst()?.let {
            it.info = info.toJson()
            accountBox.put(it)
        }
    }

    fun updateAccount(id: String, phone: String) {
        accountBox.query { equal(Account_.id, id, StringOrder.CASE_SENSITIVE) }.findFirst()?.let {
            it.phone = phone
            accountBox.put(it)
        }
    }

    fun deleteAllAccounts() =
        accountBox.removeAll()

    fun getAccountById(id: String): AccountModel? {
        return accountBox.query { equal(Account_.id, id, StringOrder.CASE_SENSITIVE) }
            .findFirst()?.toModel()
    }

    fun insert(request: WSRequest) {
        requestBox.put(request.toEntity())
    }

    /**
     * Builds a new list on every read, ordered by Request_.id, and leaves out any request whose
     * toModel gives null.
     */
    val allRequests: MutableList<WSRequest>
        get() {
            val result = arrayListOf<WSRequest>()
            // A closed store yields an empty list instead of running the query.
            if (boxStore.isClosed) return result
            requestBox.query { order(Request_.id) }
                .find().forEach {
                    val p = it.toModel()
                    if (p != null) {
                        result.add(p)
                    }
                }
            return result
        }

    fun delete(request: WSRequest) {
        // Removes every stored row whose requestId equals the request's header id, so duplicate
        // rows are removed together and no match removes nothing.
        requestBox.query { equal(Request_.requestId, request.header.id, StringOrder.CASE_SENSITIVE) }.find().let { requestBox.remove(it) }
    }

    fun deleteAllRequests() =
        requestBox.removeAll()

    fun newUploadTask(model: UploadModel) {
        uploadBox.put(model.toEntity())
    }

    fun getUploadTask(path: String): UploadModel? {
        // A file whose digest cannot be computed has no task.
        val digest = File(path).getDigest() ?: return null
        // When several tasks share a digest, the last one in query order is taken.
        return uploadBox.query { equal(Upload_.digest, digest, StringOrder.CASE_SENSITIVE) }.find().lastOrNull()
            ?.toModel()
    }

    fun updateUploadTask(model: UploadModel) {
        // The same lookup as for accounts, but keyed by the file digest instead of an id.
        if (model.dbId == 0L) {
            // Without a digest no stored upload is matched
            val digest = File(model.path).getDigest()
            model.dbId = if (digest == null) 0L else
                uploadBox.query { equal(Upload_.digest, digest, StringOrder.CASE_SENSITIVE) }
                    .property(Upload_.dbId).findLong() ?: 0L
        }
        uploadBox.put(model.toEntity())
    }
}
