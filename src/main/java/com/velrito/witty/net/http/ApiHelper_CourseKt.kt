/*
 * Each function extends ApiHelper to turn its arguments into a request body for one course,
 * lesson, evaluation, work, favorite or complaint endpoint on service. It then passes the
 * resulting call, with the caller's scope and completion, to request. Bodies are either typed
 * parameter objects or HashMaps whose keys are the field names sent to the server. Paged lists
 * share one convention: a count or limit, a direction flag of 1 when after is true and 0
 * otherwise, and a timestamp anchor. The functions keep no state; only getCourses reads outside
 * state, through accountManager.hasAccount.
 */
package com.velrito.witty.net.http

import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.model.wallet.CouponScope
import com.velrito.witty.net.http.request.EvaluateParameter
import com.velrito.witty.net.http.request.GetCourseParameter
import com.velrito.witty.net.http.request.GetWorksParameter
import com.velrito.witty.net.http.request.PageParameter
import com.velrito.witty.net.http.request.ScoreModel
import com.velrito.witty.net.http.request.UpdateEvaluateParameter
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.CourseDirModel
import com.velrito.witty.net.http.response.CreateResultModel
import com.velrito.witty.net.http.response.PageResult
import com.velrito.witty.net.http.response.TeachComplaintModel

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches a timestamp-paged page of course groups. level, types and stages may be null to leave
 * that filter unset. The completion is noinline because it is handed on to request as a value
 * rather than called inside this inline body.
 */
inline fun ApiHelper.getCourses(
    scope: CoroutineScope,
    level: Int?,
    types: List<String>? = null,
    stages: List<String>? = null,
    time: Long,
    after: Boolean,
    count: Int,
    noinline completion: suspend (ApiResult<List<CourseGroup>>) -> Unit
) {
    // Arguments are positional and follow GetCourseParameter's order, not this function's
    // parameter order. For example, after = true, count = 20, time = T gives (level, types,
    // stages, 20, 1, T), so swapping count and time would go unnoticed by the compiler only if
    // their types matched, which they do not here.
    val request = GetCourseParameter(
        level, types, stages, count, if (after) 1 else 0, time
    )
    // The key is picked from accountManager.hasAccount at the moment of the call, so the same
    // arguments can send a different key before and after login. The literal "un-login" is sent
    // only when no account is present.
    val key = if (accountManager.hasAccount) "" else "un-login"
    request(scope, service.getCourses(key, request), completion)
}

/**
 * A single course is addressed by its name and remark pair rather than an id; collectCourse sends
 * the same pair.
 */
inline fun ApiHelper.getCourse(
    scope: CoroutineScope,
    name: String,
    remark: String,
    noinline completion: suspend (ApiResult<CourseGroup>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["name"] = name
    request["remark"] = remark
    request(scope, service.getCourse(request), completion)
}

/**
 * The map key is the server's field name and must stay spelled exactly as written.
 */
inline fun ApiHelper.getCoursePackage(
    scope: CoroutineScope,
    id: String,
    noinline completion: suspend (ApiResult<CoursePackage>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["courseraPackId"] = id
    request(scope, service.getCoursePackage(request), completion)
}

inline fun ApiHelper.getCoursePackages(
    scope: CoroutineScope,
    time: Long,
    after: Boolean,
    count: Int,
    noinline completion: suspend (ApiResult<List<CoursePackage>>) -> Unit
) {
    // PageParameter takes (count, flag, time) positionally; after = false, count = 10, time = T
    // gives (10, 0, T).
    val request = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getCoursePackages(request), completion)
}

inline fun ApiHelper.getRecommendCourses(
    scope: CoroutineScope,
    noinline completion: suspend (ApiResult<List<CourseGroup>>) -> Unit
) {
    request(scope, service.getRecommendCourses(), completion)
}

/**
 * Pages courses allowed by a coupon scope, or unrestricted when model is null.
 */
inline fun ApiHelper.getScopeCourses(
    scope: CoroutineScope,
    model: CouponScope?,
    time: Long,
    desc: Boolean,
    size: Int,
    noinline completion: suspend (ApiResult<List<CourseGroup>>) -> Unit
) {
    val request = HashMap<String, Any>()
    // A null model leaves the "scope" key out of the map entirely, since the map's value type Any
    // does not admit null.
    if (model != null) {
        request["scope"] = model
    }
    request["limit"] = size
    // Here the flag is 1 for desc = true, so the meaning of 1 comes from the desc parameter rather
    // than from an after parameter as in the other paged calls.
    request["mode"] = if (desc) 1 else 0
    request["timestamp"] = time
    request(scope, service.getScopeCourses(request), completion)
}

inline fun ApiHelper.getCourseTeachers(
    scope: CoroutineScope,
    courseId: String,
    noinline completion: suspend (ApiResult<List<AccountModel>>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["courseraId"] = courseId
    request(scope, service.getCourseTeachers(request), completion)
}

/**
 * Unlike the timestamp-paged lists, this one pages by index and limit and returns a PageResult
 * wrapper instead of a bare list.
 */
inline fun ApiHelper.getMyLessons(
    scope: CoroutineScope,
    pageIndex: Int,
    pageCount: Int,
    noinline completion: suspend (ApiResult<PageResult<LessonModel>>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["index"] = pageIndex
    request["limit"] = pageCount
    request(scope, service.getMyLessons(request), completion)
}

inline fun ApiHelper.getMyLesson(
    scope: CoroutineScope,
    lessonId: String,
    noinline completion: suspend (ApiResult<LessonModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["lessonId"] = lessonId
    request(scope, service.getMyLesson(request), completion)
}

inline fun ApiHelper.getWaitingLessons(
    scope: CoroutineScope,
    time: Long,
    after: Boolean,
    count: Int,
    noinline completion: suspend (ApiResult<List<LessonModel>>) -> Unit
) {
    // Same paging triple as getFinishedLessons; the two differ only in the service endpoint
    // called.
    val request = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getWaitingLessons(request), completion)
}

inline fun ApiHelper.getFinishedLessons(
    scope: CoroutineScope,
    time: Long,
    after: Boolean,
    count: Int,
    noinline completion: suspend (ApiResult<List<LessonModel>>) -> Unit
) {
    val request = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getFinishedLessons(request), completion)
}

inline fun ApiHelper.getRunningLesson(
    scope: CoroutineScope,
    target: String,
    noinline completion: suspend (ApiResult<LessonModel>) -> Unit
) {
    // The target string is sent under "receiver".
    val request = HashMap<String, Any>()
    request["receiver"] = target
    request(scope, service.getRunningLesson(request), completion)
}

/**
 * Returns the directory models; getNavLessons then takes a uniqueId to list the lessons under one
 * of them.
 */
inline fun ApiHelper.getNavCourses(
    scope: CoroutineScope,
    noinline completion: suspend (ApiResult<List<CourseDirModel>>) -> Unit
) {
    request(scope, service.getNavCourses(), completion)
}

inline fun ApiHelper.getNavLessons(
    scope: CoroutineScope,
    uniqueId: String,
    noinline completion: suspend (ApiResult<List<LessonModel>>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["uniqueId"] = uniqueId
    request(scope, service.getNavLessons(request), completion)
}

/**
 * Teaching-side counterpart of getNavCourses and getNavLessons, using the same
 * directory-then-uniqueId pattern.
 */
inline fun ApiHelper.getTeachCourses(
    scope: CoroutineScope,
    noinline completion: suspend (ApiResult<List<CourseDirModel>>) -> Unit
) {
    request(scope, service.getTeachCourses(), completion)
}

inline fun ApiHelper.getTeachLessons(
    scope: CoroutineScope,
    uniqueId: String,
    noinline completion: suspend (ApiResult<List<LessonModel>>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["uniqueId"] = uniqueId
    request(scope, service.getTeachLessons(request), completion)
}

/**
 * Sends a start and end timestamp pair as startTS and endTS. A BlankModel result carries no
 * payload, so success or failure is the only outcome.
 */
inline fun ApiHelper.checkTime(
    scope: CoroutineScope,
    startTime: Long,
    endTime: Long,
    noinline completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["startTS"] = startTime
    request["endTS"] = endTime
    request(scope, service.checkTime(request), completion)
}

/**
 * Returns the appointments of one teacher within the startTS to endTS window, using the same
 * timestamp keys as checkTime.
 */
inline fun ApiHelper.checkTimetable(
    scope: CoroutineScope,
    teacher: String,
    startTime: Long,
    endTime: Long,
    noinline completion: suspend (ApiResult<List<LessonModel.Appointment>>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["teacher"] = teacher
    request["startTS"] = startTime
    request["endTS"] = endTime
    request(scope, service.checkTimetable(request), completion)
}

/**
 * Books lessonId with a teacher for a family over the given window. It reuses the startTS and
 * endTS keys from the two check calls.
 */
inline fun ApiHelper.appointment(
    scope: CoroutineScope,
    lessonId: String,
    teacher: String,
    family: String,
    startTime: Long,
    endTime: Long,
    noinline completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["lessonId"] = lessonId
    request["teacher"] = teacher
    request["familyId"] = family
    request["startTS"] = startTime
    request["endTS"] = endTime
    request(scope, service.appointment(request), completion)
}

inline fun ApiHelper.reportEvent(scope: CoroutineScope,
                                 event: LessonModel.Event,
                                 noinline completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val request = HashMap<String, Any>()
    // lessonId is copied out of the event into its own key, and the whole event is also sent, so
    // both carry the same id.
    request["lessonId"] = event.lessonId
    request["event"] = event
    request(scope, service.reportEvent(request), completion)
}

/**
 * Attaches a media model to a lesson under the "record" key.
 */
inline fun ApiHelper.record(
    scope: CoroutineScope,
    lessonId: String,
    media: NetMediaModel,
    noinline completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["lessonId"] = lessonId
    request["record"] = media
    request(scope, service.record(request), completion)
}

inline fun ApiHelper.evaluate(
    scope: CoroutineScope,
    lesson: LessonModel,
    teacher: String,
    score: ScoreModel,
    content: String,
    noinline completion: suspend (ApiResult<CreateResultModel>) -> Unit
) {
    // Positional order: teacher, the four scores (professional, attitude, class, effect), course
    // id and name, lesson id and name, then content. The course and lesson fields all come from
    // the lesson argument.
    val request = EvaluateParameter(
        teacher,
        score.professionalScore,
        score.attitudeScore,
        score.classScore,
        score.effectScore,
        lesson.courseId,
        lesson.courseName,
        lesson.id,
        lesson.name,
        content
    )
    request(scope, service.evaluate(request), completion)
}

/**
 * Same four-score order as evaluate, keyed by evaluateId instead of lesson and teacher. The result
 * is BlankModel instead of a CreateResultModel.
 */
inline fun ApiHelper.updateEvaluate(
    scope: CoroutineScope,
    evaluateId: String,
    score: ScoreModel,
    content: String,
    noinline completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    val request = UpdateEvaluateParameter(
        evaluateId,
        score.professionalScore,
        score.attitudeScore,
        score.classScore,
        score.effectScore,
        content
    )
    request(scope, service.updateEvaluate(request), completion)
}

inline fun ApiHelper.getWorks(
    scope: CoroutineScope,
    child: String,
    time: Long,
    after: Boolean,
    count: Int,
    noinline completion: suspend (ApiResult<List<WorkModel>>) -> Unit
) {
    // Argument order is child, count, flag, time, with the child id placed ahead of the usual
    // paging triple.
    val request = GetWorksParameter(
        child, count, if (after) 1 else 0, time
    )
    request(scope, service.getWorks(request), completion)
}

inline fun ApiHelper.collectCourse(
    scope: CoroutineScope,
    name: String,
    remark: String,
    noinline completion: suspend (ApiResult<CreateResultModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    // type 0: a single course
    request["type"] = 0
    // For type 0, the target is a nested map holding the same name and remark pair that getCourse
    // uses.
    request["target"] = mapOf("name" to name, "remark" to remark)
    request(scope, service.collectCourse(request), completion)
}

/**
 * Shares the collectCourse endpoint with collectCourse and is told apart only by type 1. Here
 * target is a plain string rather than a nested map.
 */
inline fun ApiHelper.collectPackage(
    scope: CoroutineScope,
    target: String,
    noinline completion: suspend (ApiResult<CreateResultModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    // type 1: a course package
    request["type"] = 1
    request["target"] = target
    request(scope, service.collectCourse(request), completion)
}

inline fun ApiHelper.uncollectCourse(
    scope: CoroutineScope,
    collectId: String,
    noinline completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    // The id returned when collecting is sent under "favoriteId" to remove that favorite.
    request["favoriteId"] = collectId
    request(scope, service.uncollectCourse(request), completion)
}

inline fun ApiHelper.getCollectedCourses(
    scope: CoroutineScope,
    time: Long,
    after: Boolean,
    count: Int,
    noinline completion: suspend (ApiResult<List<CourseContainer>>) -> Unit
) {
    val request = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getCollectedCourses(request), completion)
}

inline fun ApiHelper.complaintTeach(
    scope: CoroutineScope,
    lessonId: String,
    content: String,
    typeList: List<Int>,
    noinline completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    val request = HashMap<String, Any>()
    request["lessonId"] = lessonId
    request["content"] = content
    // typeList is sent as given; an empty list is not filtered out here.
    request["typeList"] = typeList
    request(scope, service.complaintTeach(request), completion)
}

inline fun ApiHelper.getTeachComplaints(
    scope: CoroutineScope,
    time: Long,
    after: Boolean,
    count: Int,
    noinline completion: suspend (ApiResult<List<TeachComplaintModel>>) -> Unit
) {
    // Builds the paging fields by hand as limit, mode and timestamp, with mode 1 for after = true,
    // instead of using PageParameter.
    val request = HashMap<String, Any>()
    request["limit"] = count
    request["mode"] = if (after) 1 else 0
    request["timestamp"] = time
    request(scope, service.getTeachComplaints(request), completion)
}
