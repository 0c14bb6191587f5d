package com.velrito.witty.manager.notice

import com.velrito.witty.common.Event
import com.velrito.witty.db.AccountDatabase
import com.velrito.witty.db.Database
import com.velrito.witty.db.deleteNotice
import com.velrito.witty.db.getNotices
import com.velrito.witty.db.insertOrReplace
import com.velrito.witty.db.noticeIsRead
import com.velrito.witty.db.readAllNotice
import com.velrito.witty.db.readNotice
import com.velrito.witty.db.unreadNoticeCount
import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.HttpResult
import com.velrito.witty.net.http.deleteNotice
import com.velrito.witty.net.http.getNotices
import com.velrito.witty.net.http.request.GetNoticeParameter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Notices of the current account: kept in the account database, synced from the server and the
 * socket. Read state is local; a notice first seen here is unread.
 */
class NoticeManager(val id: String) {

    companion object {
        const val EVENT_NOTICE_UNREAD_CHANGED = "event_notice_unread_changed"  //未读数变化
        const val EVENT_NOTICE_INCOMING = "event_notice_incoming"              //新通知(obj1: List<NoticeModel>)
    }

    private val db: AccountDatabase = Database.INSTANCE.accountStore

    init {
        // The "error" stand-ins made when no account is signed in stay off the bus, so socket
        // notices are stored and posted once.
        if (id != "error") EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == "WSPackageIntent/NOTICE") {
            val notices = (event.obj1 as? List<*>)?.filterIsInstance<NoticeModel>() ?: return
            notices.forEach { it.isRead = false }
            db.insertOrReplace(notices)
            EventBus.getDefault().post(Event(EVENT_NOTICE_INCOMING, notices.filter { NoticeModel.Flow.SOCKET in it.flow }))
            EventBus.getDefault().post(Event(EVENT_NOTICE_UNREAD_CHANGED))
        }
    }

    /**
     * 所有未读通知数
     */
    val unreadCount: Int
        @JvmName("unreadCount") get() = db.unreadNoticeCount()

    fun getUnreadCount() = unreadCount

    /**
     * 未读的系统通知数
     */
    fun unreadAllCount(completion: (Int) -> Unit) {
        completion(db.unreadNoticeCount(listOf(NoticeModel.Flow.SYSTEM)))
    }

    /**
     * Newest first, at most count, created after (or before) time, of the given flows.
     */
    fun getNoticesFromDB(time: Long, after: Boolean, count: Int, flows: List<Int>): List<NoticeModel> =
        db.getNotices(flows, time, after, count)

    /**
     * Fetches the page from the server, stores it keeping the local read state, then answers from
     * the database on Main (also when the server is not reached).
     */
    fun getNotices(scope: CoroutineScope, time: Long, after: Boolean, count: Int, flows: List<Int>,
                   completion: (HttpResult, List<NoticeModel>?) -> Unit) {
        val parameter = GetNoticeParameter(flowType = flows, limit = count, mode = if (after) 1 else 0, timestamp = time)
        ApiHelper.INSTANCE.getNotices(scope, parameter) { result ->
            val notices = result.success
            if (!notices.isNullOrEmpty()) {
                notices.forEach { it.isRead = db.noticeIsRead(it.id) }
                db.insertOrReplace(notices)
                if (notices.any { !it.isRead }) EventBus.getDefault().post(Event(EVENT_NOTICE_UNREAD_CHANGED))
            }
            val list = db.getNotices(flows, time, after, count)
            withContext(Dispatchers.Main) {
                completion(result.result, list)
            }
        }
    }

    fun read(notice: NoticeModel) {
        notice.isRead = true
        db.readNotice(notice.id)
        EventBus.getDefault().post(Event(EVENT_NOTICE_UNREAD_CHANGED))
    }

    fun readAll() {
        db.readAllNotice(null)
        EventBus.getDefault().post(Event(EVENT_NOTICE_UNREAD_CHANGED))
    }

    /**
     * completion gets null on success, otherwise the message to show.
     */
    fun delete(scope: CoroutineScope, notice: NoticeModel, completion: (String?) -> Unit) {
        ApiHelper.INSTANCE.deleteNotice(scope, notice.id) { result ->
            if (result.isSuccess) {
                db.deleteNotice(notice.id)
                EventBus.getDefault().post(Event(EVENT_NOTICE_UNREAD_CHANGED))
            }
            withContext(Dispatchers.Main) {
                completion(if (result.isSuccess) null else result.failure?.localizedDescription ?: "删除失败")
            }
        }
    }
}
