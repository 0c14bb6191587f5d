/*
 * Opens one ObjectBox store per account id, named by that id under the app's database directory,
 * and exposes a lazily created box for each stored entity type. Every box comes from this single
 * store, so none should be used after deinit or destroy has closed it; destroy closes the store
 * first and then removes its files.
 */
package com.velrito.witty.db

import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.dbDir
import com.velrito.witty.manager.MyObjectBox
import com.velrito.witty.manager.other.model.Refresh
import com.velrito.witty.manager.silenttask.AsyncTask
import com.velrito.witty.model.chat.Message
import com.velrito.witty.model.chat.Session
import com.velrito.witty.model.family.Family
import com.velrito.witty.model.notice.Notice

import io.objectbox.Box
import io.objectbox.BoxStore

/**
 * 本地数据库
 */
class AccountDatabase(val id: String) {

    /**
     * Built as soon as the object is constructed, and because the store is named by id, each
     * account keeps separate database files.
     */
    val boxStore: BoxStore = MyObjectBox.builder().androidContext(appContext).baseDirectory(appContext.dbDir).name(id).build()

    val familyBox: Box<Family> by lazy {
        boxStore.boxFor(Family::class.java)
    }

    val sessionBox: Box<Session> by lazy {
        boxStore.boxFor(Session::class.java)
    }

    val messageBox: Box<Message> by lazy {
        boxStore.boxFor(Message::class.java)
    }

    val refreshBox: Box<Refresh> by lazy {
        boxStore.boxFor(Refresh::class.java)
    }

    val silentTaskBox:Box<AsyncTask> by lazy{
        boxStore.boxFor(AsyncTask::class.java)
    }

    val noticeBox: Box<Notice> by lazy {
        boxStore.boxFor(Notice::class.java)
    }

    /**
     * 关闭数据库
     */
    fun deinit() {
        // Frees resources the store holds for the calling thread before the store itself is
        // closed.
        boxStore.closeThreadResources()
        boxStore.close()
    }

    /**
     * 销毁本地数据
     */
    fun destroy() {
        deinit()
        // Runs only after deinit, so the store is already closed when its files are deleted.
        boxStore.deleteAllFiles()
    }

}
