/*
 * Tracks a lesson's class clock, pause budget and recording counters, and keeps each value in an
 * MMKV store so the values outlive the view model. Elapsed class time is the current time minus
 * the room start time and the total paused time. pause() and resume() bracket each pause and add
 * it to that total. canLeave combines these values with the lesson's appointment end and duration.
 * The companion's load fetches a lesson and reports success or failure on the main dispatcher.
 */
package com.velrito.witty.view.room.vm

import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.manager.media.MediaDownloader
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.course.getFolderPath
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getMyLesson
import com.tencent.mmkv.MMKV

import java.io.File
import java.util.Date

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClassRoomVM(val lesson: LessonModel) {

    /**
     * There is one store per current account, and every key below also holds the lesson id, so
     * lessons never share values.
     */
    private val mmkv by lazy {
        MMKV.mmkvWithID(accountManager.currentAccount?.id ?: "error")
    }
    private val defaultStartTime by lazy {
        lesson.appointment?.startTime ?: 0L
    }
    private val defaultFinishTime by lazy {
        lesson.appointment?.endTime ?: 0L
    }

    var recordCount: Int
        get() {
            return mmkv.decodeInt("ClassRoomVM/${lesson.id}/record_count", 0)
        }
        set(value) {
            mmkv.encode("ClassRoomVM/${lesson.id}/record_count", value)
        }

    var recordSuccessCount: Int
        get() {
            return mmkv.decodeInt("ClassRoomVM/${lesson.id}/record_success_count", 0)
        }
        set(value) {
            mmkv.encode("ClassRoomVM/${lesson.id}/record_success_count", value)
        }

    private var pauseStartTime: Long
        get() = mmkv.decodeLong("ClassRoomVM/${lesson.id}/pause_start_time", 0)
        set(value) {
            mmkv.encode("ClassRoomVM/${lesson.id}/pause_start_time", value)
        }

    private var pauseTotalTime: Long
        get() = mmkv.decodeLong("ClassRoomVM/${lesson.id}/pause_total_time", 0)
        set(value) {
            mmkv.encode("ClassRoomVM/${lesson.id}/pause_total_time", value)
        }

    /**
     * A nonzero pause start marks a pause in progress, and resume() sets it back to 0.
     */
    val isPaused: Boolean
        get() = pauseStartTime != 0L

    var roomStartTime: Long
        get() = mmkv.decodeLong("ClassRoomVM/${lesson.id}/room_start_time", 0)
        set(value) {
            mmkv.encode("ClassRoomVM/${lesson.id}/room_start_time", value)
        }

    val isStarted: Boolean
        get() = roomStartTime != 0L

    fun pause() {
        pauseStartTime = getTrueTime(Date())
    }

    /**
     * Adds the pause that just ended to the total: pausing at 1000 and resuming at 61000 adds
     * 60000. When nothing is paused, it only writes 0 again.
     */
    fun resume() {
        if (pauseStartTime != 0L) {
            pauseTotalTime += getTrueTime(Date()) - pauseStartTime
        }
        pauseStartTime = 0L
    }

    /**
     * The pause budget is MAX_PAUSE_TIME, 600000 ms. After 125000 ms of pausing this returns
     * 475000, and it stays at 0 once the budget is spent.
     */
    fun remainingPauseTime(): Long {
        return max(MAX_PAUSE_TIME - pauseTime(), 0)
    }

    /**
     * Counts a pause still in progress, so classTime stops advancing while paused.
     */
    private fun pauseTime(): Long {
        return if (pauseStartTime != 0L) {
            pauseTotalTime + (getTrueTime(Date()) - pauseStartTime)
        } else {
            pauseTotalTime
        }
    }

    /**
     * Formats the paused time as mm:ss, so 125000 ms gives 02:05.
     */
    fun pauseTimeStr(): String {
        val time = pauseTime() / 1000
        val m = String.format("%02d", time / 60)
        val s = String.format("%02d", time % 60)
        return "$m:$s"
    }

    /**
     * Clamped at 0 so that a start time later than now minus pauses never gives a negative
     * duration.
     */
    fun classTime(): Long {
        return max(getTrueTime(Date()) - pauseTime() - roomStartTime, 0)
    }

    /**
     * Under a minute shows whole seconds and otherwise whole minutes, with the remainder dropped,
     * so 150 s shows 2 minutes.
     */
    fun classTimeStr(): String {
        val t = classTime() / 1000
        return if (t < 60) {
            "${t}秒"
        } else {
            "${t / 60}分钟"
        }
    }

    /**
     * Creates the lesson folder if needed and names the file after the current time, so calls in
     * different seconds get different paths.
     */
    fun recordPath(): String {
        val path = lesson.getFolderPath()
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        return File(file, "RECORD_${getTrueTime(Date()).toTime("yyyyMMdd_HHmmss")}.mp4").absolutePath
    }

    fun record(media: MediaModel) {
        mmkv.encode("ClassRoomVM/${lesson.id}/record_count", recordCount + 1)
        courseManager.record(lesson.id, media)
    }

    /**
     * The start time is written on the main queue, so isStarted and classTime see it only after
     * that post has run.
     */
    fun startClass(time: Long) {
        DispatchQueue.main.post {
            roomStartTime = time
        }
    }

    /**
     * A room not yet started can always be left, and an online one never can. Otherwise leaving is
     * allowed once more than 300000 ms have passed since time, or once the appointment end has
     * passed and class time exceeds the lesson duration.
     */
    fun canLeave(time: Long, isOnline: Boolean): Boolean {
        if (!isStarted) {
            return true
        }
        if (isOnline) {
            return false
        }
        val trueTime = getTrueTime(Date())
        if (trueTime - time > 5 * 60 * 1000) {
            return true
        }
        if (trueTime > defaultFinishTime && classTime() > lesson.duration) {
            return true
        }
        return false
    }

    /**
     * completion runs on the main queue. A positive count from prepareLesson becomes a failure
     * message that includes that count.
     */
    fun downloadWare(completion: (Boolean, String?) -> Unit) {
        MediaDownloader.INSTANCE.prepareLesson(lesson) {
            DispatchQueue.main.post {
                if (it > 0) {
                    completion(false, "${it}个课件下载失败")
                } else {
                    completion(true, null)
                }
            }
        }
    }

    /**
     * Replaces any stored start time with the lesson's runningTime whenever a view model is built.
     */
    init {
        roomStartTime = lesson.runningTime
    }

    companion object {

        private const val MAX_PAUSE_TIME = 10 * 60 * 1000L

        fun load(
            scope: CoroutineScope,
            lessonId: String,
            success: (LessonModel) -> Unit,
            failure: (String) -> Unit
        ) {
            // The result callback runs in a coroutine, and switching to Main puts success and
            // failure on the main thread. A missing error falls back to the unknown-error
            // description.
            ApiHelper.INSTANCE.getMyLesson(scope, lessonId) {
                withContext(Dispatchers.Main) {
                    val lesson = it.success
                    if (lesson != null) {
                        success(lesson)
                    } else {
                        failure(it.failure?.localizedDescription ?: ApiError.UNKNOWN.localizedDescription)
                    }
                }
            }
        }
    }

}
