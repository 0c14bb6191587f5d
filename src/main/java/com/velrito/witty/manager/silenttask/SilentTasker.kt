/*
 * Keeps a queue of background tasks that is saved in the account database, and works through it
 * whenever a socket connection event arrives or a task is added. Each run copies the list and
 * first uploads any pending media for a task on the work queue. It then sends the task, by its
 * type, either to an account info refresh or to a lesson record request, and deletes each task
 * that succeeds. A latch holds the task queue until every task has reported back. The lock guards
 * the list, the id map and the database writes together.
 */
package com.velrito.witty.manager.silenttask

import com.velrito.witty.common.Event
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.db.AccountDatabase
import com.velrito.witty.db.Database
import com.velrito.witty.db.deleteTask
import com.velrito.witty.db.getAllTasks
import com.velrito.witty.db.updateTask
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.manager.account.updateMyInfo
import com.velrito.witty.manager.media.MediaType
import com.velrito.witty.manager.media.MediaUploader
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.manager.media.defaultRetryUntil
import com.velrito.witty.net.hasSocket
import com.velrito.witty.net.http.HttpResult
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.GlobalScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SilentTasker(private val id: String){
    private val db: AccountDatabase = Database.INSTANCE.accountStore
    private val taskQueue by lazy { DispatchQueue("SilentTasker/taskQueue") }
    private val workQueue by lazy { DispatchQueue("SilentTasker/workQueue") }
    private val locker = Object()
    private var tasks = db.getAllTasks().toMutableList()
    private var isWorking = false
    /**
     * An id-keyed view of tasks that is kept in step under locker; if two loaded tasks share an
     * id, the later one wins.
     */
    private var taskDic: MutableMap<String, SilentTask> = tasks.associateBy { it.id } as HashMap<String, SilentTask>

    init {
        // Events arrive from construction onwards; deinit must be called to stop them.
        EventBus.getDefault().register(this)
    }

    fun deinit(){
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_socket_connection_changed" -> {
                doTask()
            }
            else -> {}
        }
    }

    private fun doTask(){
        taskQueue.postRunnable {
            if (!hasSocket) return@postRunnable
            // A run already in progress makes this one return at once.
            if (isWorking) return@postRunnable
            isWorking = true
            // Taking a snapshot under the lock lets addTask and removeTask change the list while
            // this run iterates.
            val tasks = synchronized(locker) { ArrayList(this.tasks) }
            // Every branch below counts down exactly once, unknown types included, so await
            // returns only when all tasks have answered. With three tasks of types 1, 5 and 2, the
            // type 2 task counts down at once and the others count down after their callbacks.
            val done = CountDownLatch(tasks.size)
            tasks.forEach { task ->
                uploadMedia(task){ t ->
                    when(t.type){
                        1 -> doUpdateAccount(t){
                            if (it)
                                removeTask(t)
                            done.countDown()
                        }
                        5 -> doLessonRecordTask(t){
                            if (it)
                                removeTask(t)
                            done.countDown()
                        }
                        else -> done.countDown()
                    }
                }
            }
            try {
                done.await()
            }catch (e: Exception){}
            isWorking = false
            // Run again while unfinished tasks remain
            if (this.tasks.isNotEmpty())
                doTask()
        }
    }

    private fun removeTask(task: SilentTask){
        synchronized(locker) {
            // This removes every entry that has the id and deletes its saved row.
            tasks.removeAll{ it.id == task.id }
            taskDic.remove(task.id)
            db.deleteTask(task.id)
        }
    }

    fun addTask(task: SilentTask){
        synchronized(locker) {
            tasks.add(task)
            taskDic[task.id] = task
            db.updateTask(task)
        }
        // The run is started only after the lock is released.
        doTask()
    }

    private fun uploadMedia(task: SilentTask, completion: (SilentTask)->Unit){
        // With no pending media, completion runs at once on the caller's thread.
        if (task.uploading.isNullOrEmpty()) {
            completion(task)
            return
        }
        workQueue.postRunnable{
            // Each model gets an identifer so that uploaded models can be matched back and
            // removed.
            task.uploading!!.forEach { it.identifer = it.hashCode().toString() }
            // A copy is iterated because the upload callback removes items from task.uploading.
            ArrayList(task.uploading!!).forEach { model ->
                if (File(model.filePath).exists()){
                    // Uploads go one at a time, and the task is saved after each, so a later run
                    // resumes with only the remaining files.
                    val done = CountDownLatch(1)
                    MediaUploader.INSTANCE.uploadMedia(model, defaultRetryUntil, 10L) { over, origin, image, audio, media ->
                        if (over && origin.isNotEmpty()) {
                            val netModel = NetMediaModel(media)
                            if (media.type == MediaType.VIDEO){
                                netModel.video = origin
                                netModel.image = image
                            }else{
                                netModel.image = origin
                            }
                            netModel.audio = audio
                            if (task.uploaded == null)
                                task.uploaded = ArrayList()
                            task.uploaded?.add(netModel)
                            task.uploading?.removeAll{ it.identifer == media.identifer }
                            db.updateTask(task)
                        }
                        done.countDown()
                    }
                    try {
                        done.await()
                    }catch (e: Exception){}
                }else{
                    // Files that no longer exist are dropped rather than retried.
                    task.uploading?.removeAll{ it.identifer == model.identifer }
                    db.updateTask(task)
                }
            }
            completion(task)
        }
    }

    private fun doUpdateAccount(task: SilentTask, completion: (Boolean)->Unit){
        accountManager.updateMyInfo(GlobalScope){
            // Any result except NOT_REACHED counts as done, error responses included.
            if (it != HttpResult.NOT_REACHED){
                completion(true)
            }else{
                completion(false)
            }
        }
    }

    private fun doLessonRecordTask(task: SilentTask, completion: (Boolean)->Unit){
        // While uploads are still pending the task is kept for a later run.
        if (task.uploading != null && task.uploading?.size != 0){
            completion (false)
            return
        }
        // With no media and no text there is nothing to send, so the task is discarded.
        if ((task.uploaded?.size ?: 0) <=0 && (task.text?.length ?: 0) <= 0){
            completion(true)
            return
        }
        val code = task.originId
        if (code == null){
            completion(true)
            return
        }
        // Only the first uploaded media item goes with the record.
        courseManager.record(GlobalScope, code, task.uploaded?.firstOrNull()){ it, resp ->
            if (it != HttpResult.NOT_REACHED) {
                completion(true)
            }else {
                completion(false)
            }
        }
    }
}
