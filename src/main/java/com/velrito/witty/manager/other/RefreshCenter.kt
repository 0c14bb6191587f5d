/*
 * Keeps a database-backed queue of family refresh notices for one account id. EventBus notices
 * merge into it by id, and each queued one executes: type 1 refetches the family, type 0 is
 * dropped. Construction registers with EventBus, so deinit must be called.
 */
package com.velrito.witty.manager.other

import com.velrito.witty.common.Event
import com.velrito.witty.db.AccountDatabase
import com.velrito.witty.db.Database
import com.velrito.witty.db.delete
import com.velrito.witty.db.getAllRefresh
import com.velrito.witty.db.insert
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.manager.other.model.RefreshModel
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.net.http.HttpResult
import com.velrito.witty.net.websocket.sendRefresh
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RefreshCenter (private val id: String) {

    private val db: AccountDatabase = Database.INSTANCE.accountStore

    /**
     * Loaded from the database on first use; later changes update both the list and the database
     * under locker.
     */
    private val refreshQueue by lazy {
        db.getAllRefresh()
    }

    private val locker = Object()

    init {
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == "WSPackageIntent/REFRESH_HORN") {
            // A payload that is not a List is ignored.
            val list = event.obj1 as? List<RefreshModel> ?: return
            add(list)
            executeRefreshQueue()
        }
    }

    /**
     * Notices whose id is already queued are dropped, so repeats neither duplicate nor reset an
     * entry.
     */
    private fun add(refreshes: List<RefreshModel>) = synchronized(locker) {
        val list = refreshes.toMutableList()
        refreshQueue.forEach { r ->
            list.removeAll { it.id == r.id }
        }
        refreshQueue.addAll(list)
        db.insert(list)
    }

    private fun remove(refresh: RefreshModel) = synchronized(locker) {
        refreshQueue.removeAll { it.id == refresh.id }
        db.delete(refresh)
    }

    private fun executeRefreshQueue() = synchronized(locker) {
        // Iterate over a snapshot: executing a refresh may remove it from the queue
        refreshQueue.toList().forEach {
            execute(it)
        }
    }

    /**
     * Notices of other types stay queued.
     */
    private fun execute(refresh: RefreshModel) {
        when(refresh.type) {
            0 -> {
                remove(refresh, HttpResult.SUCCESSFUL)
            }
            1 -> {
                familyManager.updateFamilyFromService(refresh.id) {
                    // A callback made on this thread while locker is held can re-enter, since JVM
                    // monitors are reentrant.
                    remove(refresh, it)
                }
            }
        }
    }

    fun sendRefresh(family: FamilyModel, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = family.id
        refresh.sender = id

        if (action == RefreshAction.UPDATE) refresh.type = 1

        val users = family.members.map { it.user } as ArrayList<String>
        // The sender is left out of the recipients.
        users.removeAll { it == id }
        socketProvider.sendRefresh(refresh, users) { _, _ -> }
    }

    fun remove(refresh: RefreshModel, result: HttpResult) {
        // NOT_REACHED keeps the notice queued, so the next incoming event retries it.
        if (result == HttpResult.NOT_REACHED) return
        remove(refresh)
    }
}
