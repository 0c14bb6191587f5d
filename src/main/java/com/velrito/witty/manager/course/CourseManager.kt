/*
 * Wraps course-related server calls for the current account, family and child. Each public method
 * checks local preconditions, calls an ApiHelper extension with the caller's coroutine scope, and
 * handles the result in a callback. On success that callback changes the passed-in lesson, course
 * or package model in place and posts an Event on the default EventBus, then switches to the main
 * dispatcher to invoke completion. A failed precondition calls completion straight away on the
 * calling thread, not on Main. Local videos are recorded through the silent task queue, while
 * already-uploaded media goes straight to the API, and a private helper orders a lesson list by
 * status and appointment time.
 */
package com.velrito.witty.manager.course

import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.silentTasker
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.manager.silenttask.SilentTaskFactory
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.model.course.isCollected
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.HttpResult
import com.velrito.witty.net.http.checkTime
import com.velrito.witty.net.http.appointment
import com.velrito.witty.net.http.record
import com.velrito.witty.net.http.evaluate
import com.velrito.witty.net.http.updateEvaluate
import com.velrito.witty.net.http.getWorks
import com.velrito.witty.net.http.collectCourse
import com.velrito.witty.net.http.collectPackage
import com.velrito.witty.net.http.uncollectCourse
import com.velrito.witty.net.http.request.ScoreModel
import com.velrito.witty.net.http.response.BehaviorReward

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

/**
 * Holds no state beyond id; the models it receives are changed in place so subscribers to the
 * posted events see the updated objects.
 */
class CourseManager(val id: String) {

    /**
     * Event names posted on EventBus; the changed lesson, course or package is attached as the
     * payload, except for the record-uploaded event which carries none.
     */
    companion object {
        const val EVENT_LESSON_INFO_CHANGED = "event_lesson_info_changed"  //课节数据变动
        const val EVENT_LESSON_RECORD_UPLOADED = "event_lesson_record_uploaded"  //记录上传成功
        const val EVENT_COURSE_COLLECT_CHANGED = "event_course_collect_changed"  //课程收藏数据变更
        const val EVENT_PACKAGE_COLLECT_CHANGED = "event_package_collect_changed"  //课程包收藏数据变更
    }

    /**
     * Sends the slot as start and end, e.g. startTime 1000 with duration 1800000 sends end
     * 1801000; completion gets the success flag and the ApiError on failure, on Main.
     */
    fun checkTime(scope: CoroutineScope, startTime: Long, duration: Long, completion: (Boolean, ApiError?) -> Unit) {
        ApiHelper.INSTANCE.checkTime(scope, startTime, startTime + duration) { result ->
            withContext(Dispatchers.Main) {
                completion(result.isSuccess , result.failure)
            }

        }

    }

    /**
     * Guards run in order: account, then family and child, then ownership of the lesson by the
     * current child, then the 12-hour rule for changing an existing booking; each failed guard
     * reports its message without sending a request.
     */
    fun appointment(scope: CoroutineScope, lesson: LessonModel, teacher: AccountModel, startTime: Long, completion: (Boolean, String?) -> Unit) {

        val account = accountManager.currentAccount
        if (account == null) {
            completion(false, "当前账户无效")
            return
        }
        val family = familyManager.currentFamily
        val child = familyManager.currentChild
        if (family == null || child == null) {
            completion(false, "你还没有添加宝贝")
            return
        }
        if (lesson.receiver.child.id != child.id) {
            completion(false, "你不能预约这节课")
            return
        }
        if (lesson.appointment != null) {
            // 距开课不足12小时（毫秒）时不可更换
            if (getTrueTime(Date()) > lesson.appointment!!.startTime - 43200000) {
                completion(false, "离开课不足12小时，无法更换")
                return
            }
        }
        // The end time comes from the lesson's own duration, not from the caller.
        val endTime = startTime + lesson.duration
        ApiHelper.INSTANCE.appointment(scope, lesson.id, teacher.id, family.id, startTime, endTime) { result ->
            if (result.isSuccess) {
                // A fresh Appointment replaces any previous one on the lesson; the event is posted
                // from the callback before the switch to Main.
                val appointment = LessonModel.Appointment()
                appointment.teacher = teacher
                appointment.startTime = startTime
                appointment.endTime = endTime
                appointment.chooseTeacherCnt += 1
                lesson.appointment = appointment
                EventBus.getDefault().post(Event(EVENT_LESSON_INFO_CHANGED, lesson))
                result.failure?.let {
                    withContext(Dispatchers.Main) {
                        appContext.toast(it.localizedDescription)
                    }
                }
            }
            // Runs for both outcomes; the message is null when there is no failure.
            withContext(Dispatchers.Main) {
                completion(result.isSuccess, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * Queues a local video for background upload through silentTasker and returns null, or returns
     * an error message without queuing when the media type is not 3.
     */
    fun record(lessonId: String, media: MediaModel):String? {
        // 3: 视频
        if (media.type != 3) return "只支持视频记录"
        val task = SilentTaskFactory.createTaskForLessonRecord(lessonId, media)
        silentTasker.addTask(task)
        return null
    }

    /**
     * Submits already-uploaded media as the lesson record; a null media fails at once with
     * HttpResult.FAILED, and success posts EVENT_LESSON_RECORD_UPLOADED before completion runs on
     * Main.
     */
    fun record(scope: CoroutineScope, lessonId: String, media: NetMediaModel?, completion: (HttpResult?, String?) -> Unit){
        if (media == null){
            completion(HttpResult.FAILED,"记录未上传成功")
            return
        }
        ApiHelper.INSTANCE.record(scope, lessonId, media){ result->
            if (result.isSuccess) {
                EventBus.getDefault().post(Event(EVENT_LESSON_RECORD_UPLOADED))
            }
            withContext(Dispatchers.Main){
                completion(result.result ,result.failure?.localizedDescription)

            }
        }
    }

    /**
     * Sends a first evaluation only for a COMPLETED lesson that has an appointment, using that
     * appointment's teacher id; on success completion also receives the reward from the response,
     * if any.
     */
    fun evaluate(scope: CoroutineScope, lesson: LessonModel, score: ScoreModel, content: String, completion: (Boolean, BehaviorReward?, String?) -> Unit){
        val appointment = lesson.appointment
        // 2: 已结束
        if (appointment != null && lesson.status == LessonModel.Status.COMPLETED) {
            ApiHelper.INSTANCE.evaluate(scope, lesson, appointment.teacher.id, score, content) { result ->
                val success = result.isSuccess
                if (success) {
                    EventBus.getDefault().post(Event(EVENT_LESSON_INFO_CHANGED, lesson))
                }
                withContext(Dispatchers.Main){
                    completion(success, result.success?.reward, result.failure?.localizedDescription)
                }
            }
        } else {
            completion(false, null, "这节课还没有结束~")
        }
    }

    /**
     * Edits an existing evaluation by its id; it needs an appointment, status 2 and a non-null
     * evaluation, and each missing one yields its own message without a request.
     */
    fun updateEvaluate(scope: CoroutineScope, lesson: LessonModel, score: ScoreModel, content: String, completion: (Boolean, String?) -> Unit){
        val appointment = lesson.appointment
        // 2: 已结束
        if (appointment == null || lesson.status != 2) {
            completion(false, "这节课还没有结束~")
        } else {
            val evaluation = lesson.evaluation
            if (evaluation == null) {
                completion(false, "你还没有评价过~")
            } else {
                ApiHelper.INSTANCE.updateEvaluate(scope, evaluation.id, score, content) { result ->
                    val success = result.isSuccess
                    if (success) {
                        EventBus.getDefault().post(Event(EVENT_LESSON_INFO_CHANGED, lesson))
                    }
                    withContext(Dispatchers.Main){
                        completion(success, result.failure?.localizedDescription)
                    }
                }
            }
        }
    }

    /**
     * Loads works of the current child around time, passing after and count through unchanged;
     * without a current child it fails at once with an ApiError.
     */
    fun getWorks(scope: CoroutineScope, time: Long, after: Boolean, count: Int, completion: (Boolean, List<WorkModel>?, ApiError?) -> Unit){
        val child = familyManager.currentChild
        if (child != null){
            ApiHelper.INSTANCE.getWorks(scope,child.id,time,after,count){result ->
                val works = result.success

                // A non-null body is reported as success with a null error; otherwise the result's
                // own success flag and failure are forwarded with a null list.
                works?.let {
                    withContext(Dispatchers.Main){
                        completion(true, works, null)
                    }
                } ?: run {
                    withContext(Dispatchers.Main){
                        completion(result.isSuccess, null, result.failure)
                    }
                }
            }
        }else{
            completion(false, null, ApiError.other("你还没有添加宝贝"))

        }
    }

    /**
     * A course already collected returns its existing collectId at once, without a request, so
     * repeated calls send no duplicates.
     */
    fun collectCourse(scope: CoroutineScope, course: CourseGroup, completion: (Boolean, String?, String?) -> Unit) {
        if (course.isCollected()) {
            completion(true, course.collectId, null)
            return
        }
        ApiHelper.INSTANCE.collectCourse(scope,course.name,course.remark) { result ->
            val success = result.success

            // The model is changed and the event posted only when the response carries an id;
            // completion still reports result.isSuccess.
            success?.id?.let {
                course.collectId = it
                EventBus.getDefault().post(Event(EVENT_COURSE_COLLECT_CHANGED, course))
            }
            withContext(Dispatchers.Main){
                completion(result.isSuccess, success?.id, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * Same flow as collectCourse, but keyed by the package id instead of name and remark.
     */
    fun collectPackage(scope: CoroutineScope, cp: CoursePackage, completion: (Boolean, String?, String?) -> Unit) {
        if (cp.isCollected()) {
            completion(true, cp.collectId, null)
            return
        }
        ApiHelper.INSTANCE.collectPackage(scope,cp.id){ result ->
            val success = result.success

            success?.id?.let {
                cp.collectId = it
                EventBus.getDefault().post(Event(EVENT_PACKAGE_COLLECT_CHANGED, cp))
            }
            withContext(Dispatchers.Main){
                completion(result.isSuccess, success?.id, result.failure?.localizedDescription)
            }

        }
    }

    /**
     * Uncollecting something not collected counts as success; collectId is cleared only on a
     * successful result, so a failed call leaves the model collected.
     */
    fun uncollectCourse(scope: CoroutineScope, course: CourseGroup, completion: (Boolean, String?) -> Unit) {
        if (!course.isCollected()) {
            completion(true, null)
            return
        }
        ApiHelper.INSTANCE.uncollectCourse(scope, course.collectId!!){result ->
            if (result.isSuccess) {
                course.collectId = null
                EventBus.getDefault().post(Event(EVENT_COURSE_COLLECT_CHANGED, course))
            }
            withContext(Dispatchers.Main){
                completion(result.isSuccess, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * Same flow as uncollectCourse for a package, posting EVENT_PACKAGE_COLLECT_CHANGED when
     * collectId is cleared.
     */
    fun uncollectPackage(scope: CoroutineScope, cp: CoursePackage, completion: (Boolean, String?) -> Unit) {
        if (!cp.isCollected()) {
            completion(true, null)
            return
        }
        ApiHelper.INSTANCE.uncollectCourse(scope,cp.collectId!!){result ->
            if (result.isSuccess) {
                cp.collectId = null
                EventBus.getDefault().post(Event(EVENT_PACKAGE_COLLECT_CHANGED, cp))
            }
            withContext(Dispatchers.Main) {
                completion(result.isSuccess, result.failure?.localizedDescription)
            }

        }

    }

    // 去掉状态为负的课节后排序；状态 2: 已结束
    private fun sortMyLessons(lessons: List<LessonModel>): List<LessonModel> {
        // Lessons with a negative status are dropped before sorting.
        val lessons = lessons.filter { it.status >= 0 }
        return lessons.sortedWith(Comparator { m1, m2 ->
            val lt1 = m1.appointment?.startTime ?: 0
            val lt2 = m2.appointment?.startTime ?: 0
            // Resulting order: RUNNING lessons by start time ascending, then other booked lessons
            // by start time ascending, then unbooked ones by created time descending, and
            // COMPLETED lessons last by start time descending. Example: A RUNNING at 900, B booked
            // at 500, C unbooked and D COMPLETED at 100 sort to A, B, C, D.
            when {
                m1.status == LessonModel.Status.COMPLETED -> {
                    when {
                        m2.status == LessonModel.Status.COMPLETED -> {  // 都已结束，按约课时间降序
                            if (lt1 < lt2) 1 else if (lt1 == lt2) 0 else -1
                        }
                        else -> 1  // 已结束的排在后面
                    }
                }
                m2.status == LessonModel.Status.COMPLETED -> {
                    when {
                        m1.status == LessonModel.Status.COMPLETED -> {  // 按约课时间升序
                            if (lt1 < lt2) -1 else if (lt1 == lt2) 0 else 1
                        }
                        else -> -1  // 已结束的排在后面
                    }
                }
                m1.status == LessonModel.Status.RUNNING -> {
                    when {
                        m2.status == LessonModel.Status.RUNNING -> {  // 都为状态1，按约课时间升序
                            if (lt1 < lt2) -1 else if (lt1 == lt2) 0 else 1
                        }
                        else -> -1  // 状态1的排在前面
                    }
                }
                m2.status == LessonModel.Status.RUNNING -> {
                    when {
                        m1.status == LessonModel.Status.RUNNING -> {  // 按约课时间降序
                            if (lt2 < lt1) -1 else if (lt2 == lt1) 0 else 1
                        }
                        else -> 1  // 状态1的排在前面
                    }
                }
                // Reached only when neither lesson is COMPLETED or RUNNING.
                lt1 != 0L -> {
                    when {
                        lt2 != 0L -> {  // 都有约课时间，升序
                            if (lt1 < lt2) -1 else if (lt1 == lt2) 0 else 1
                        }
                        else -> -1  // 有约课时间的排在前面
                    }
                }
                lt2 != 0L -> {
                    when {
                        lt1 != 0L -> {  // 按约课时间降序
                            if (lt2 < lt1) -1 else if (lt2 == lt1) 0 else 1
                        }
                        else -> 1  // 有约课时间的排在前面
                    }
                }
                else -> {  // 按创建时间降序
                    // Both lessons are unbooked here, so the newer one by createdTime comes first;
                    // e.g. created 200 sorts before created 100.
                    if (m2.createdTime < m1.createdTime) -1 else if (m2.createdTime == m1.createdTime) 0 else 1
                }
            }
        })
    }

    fun deinit() {

    }
}
