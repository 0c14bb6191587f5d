/*
 * Moment-related endpoints are exposed here as extension functions on ApiHelper. Each function
 * either forwards a model object unchanged or packs its scalar arguments into a fresh
 * String-to-Any hash map. It then passes the resulting service call, the caller's coroutine scope
 * and the completion callback to request. Nothing is cached between calls, so every invocation
 * builds its arguments anew. Paged feeds use an index and a limit, while comment lists and
 * searches page by timestamp with a direction flag.
 */
package com.velrito.witty.net.http

import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.LikeModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.response.BabyVisitor
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.MomentAndCommentResultModel
import com.velrito.witty.net.http.response.PageResult
import com.velrito.witty.net.http.response.UpdateMomentResult

import kotlinx.coroutines.CoroutineScope

fun ApiHelper.publish(scope: CoroutineScope, moment: MomentModel,
                      completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    // Kotlin evaluates service.publish(moment) as an argument before request is entered. The model
    // is sent as-is, with no map.
    request(scope, service.publish(moment), completion)
}

fun ApiHelper.deleteMoment(scope: CoroutineScope, momentId: String,
                           completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // Only the id is sent, in a one-entry map, and the completion receives a BlankModel rather
    // than the UpdateMomentResult most moment actions here report.
    request(scope, service.deleteMoment(
            hashMapOf<String, Any>(
                    "momentId" to momentId
            )
    ), completion)
}

fun ApiHelper.rewardMoment(scope: CoroutineScope, momentId: String, senderName: String,
                           completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    // The sender name is stored under the key "feedName". The key string, not the parameter name,
    // is what the service method receives.
    request(scope, service.rewardMoment(
            hashMapOf<String, Any>(
                    "momentId" to momentId,
                    "feedName" to senderName
            )
    ), completion)
}

fun ApiHelper.shareMoment(scope: CoroutineScope, momentId: String,
                          completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    request(scope, service.shareMoment(
            hashMapOf<String, Any>(
                    "momentId" to momentId
            )
    ), completion)
}

fun ApiHelper.likeMoment(scope: CoroutineScope, like: LikeModel,
                         completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    // A whole LikeModel is forwarded instead of an id map, so what is sent is exactly what the
    // caller put into that model; commentMoment works the same way with a CommentModel.
    request(scope, service.likeMoment(like), completion)
}

fun ApiHelper.unlikeMoment(scope: CoroutineScope, momentId: String, likeId: String,
                           completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    // Removing a like needs both the moment id and the specific like id, placed together in one
    // map with no check that either string is non-empty.
    request(scope, service.unlikeMoment(
            hashMapOf<String, Any>(
                    "momentId" to momentId,
                    "likeId" to likeId
            )
    ), completion)
}

fun ApiHelper.commentMoment(scope: CoroutineScope, comment: CommentModel,
                            completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    request(scope, service.commentMoment(comment), completion)
}

fun ApiHelper.deleteMomentComment(scope: CoroutineScope, momentId: String, commentId: String,
                                  completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    // Comment-level actions identify the comment by both its moment id and its comment id.
    // likeMomentComment and unlikeMomentComment build the identical two-key map and differ only in
    // the service method called.
    request(scope, service.deleteMomentComment(
            hashMapOf<String, Any>(
                    "momentId" to momentId,
                    "commentId" to commentId
            )
    ), completion)
}

fun ApiHelper.likeMomentComment(scope: CoroutineScope, momentId: String, commentId: String,
                                completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    request(scope, service.likeMomentComment(
            hashMapOf<String, Any>(
                    "momentId" to momentId,
                    "commentId" to commentId
            )
    ), completion)
}

fun ApiHelper.unlikeMomentComment(scope: CoroutineScope, momentId: String, commentId: String,
                                  completion: suspend (ApiResult<UpdateMomentResult>) -> Unit) {
    request(scope, service.unlikeMomentComment(
            hashMapOf<String, Any>(
                    "momentId" to momentId,
                    "commentId" to commentId
            )
    ), completion)
}

fun ApiHelper.getMomentAndComment(scope: CoroutineScope, momentId: String, commentId: String,
                                  completion: suspend (ApiResult<MomentAndCommentResultModel>) -> Unit) {
    // The same momentId/commentId pair fetches a moment together with one comment, completing with
    // a combined MomentAndCommentResultModel.
    request(scope, service.getMomentAndComment(
            hashMapOf<String, Any>(
                    "momentId" to momentId,
                    "commentId" to commentId
            )
    ), completion)
}

fun ApiHelper.getMomentComments(scope: CoroutineScope, momentId: String, time: Long, after: Boolean, count: Int,
                                completion: suspend (ApiResult<List<CommentModel>>) -> Unit) {
    // Comments are paged by time rather than index, with after = true mapped to mode 1 and false
    // to mode 0. For example, time = 5000, after = true and count = 20 send limit 20, mode 1 and
    // timestamp 5000, and the timestamp stays a Long inside the Any map.
    request(scope, service.getMomentComments(
            hashMapOf<String, Any>(
                    "momentId" to momentId,
                    "limit" to count,
                    "mode" to if (after) 1 else 0,
                    "timestamp" to time
            )
    ), completion)
}

fun ApiHelper.getCommentReplies(scope: CoroutineScope, commentId: String,
                                completion: suspend (ApiResult<List<CommentModel>>) -> Unit) {
    // Replies are looked up by comment id alone, without the moment id the other comment calls
    // pass.
    request(scope, service.getCommentReplies(
            hashMapOf<String, Any>(
                    "commentId" to commentId
            )
    ), completion)
}

fun ApiHelper.complaintMoment(scope: CoroutineScope, momentId: String, content: String, typeList: List<Int>,
                              completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // typeList goes into the map as a List<Int>, so this map mixes string and list values. An
    // empty list is still included rather than left out.
    request(scope, service.complaintMoment(
            hashMapOf<String, Any>(
                "momentId" to momentId,
                "content" to content,
                "typeList" to typeList
            )
    ), completion)
}

fun ApiHelper.getMoment(scope: CoroutineScope, momentId: String,
                        completion: suspend (ApiResult<MomentModel>) -> Unit) {
    request(scope, service.getMoment(
            hashMapOf<String, Any>(
                    "momentId" to momentId
            )
    ), completion)
}

fun ApiHelper.getMoments(scope: CoroutineScope, pageIndex: Int, pageCount: Int,
                         completion: suspend (ApiResult<PageResult<MomentModel>>) -> Unit) {
    // For index-based paging, pageIndex goes under "index" and pageCount under "limit".
    // getRecentMoments, getChildMoments and getTeacherMoments build the same map.
    request(scope, service.getMoments(
            hashMapOf<String, Any>(
                    "index" to pageIndex,
                    "limit" to pageCount
            )
    ), completion)
}

fun ApiHelper.getRecentMoments(scope: CoroutineScope, pageIndex: Int, pageCount: Int,
                               completion: suspend (ApiResult<PageResult<MomentModel>>) -> Unit) {
    request(scope, service.getRecentMoments(
            hashMapOf<String, Any>(
                "index" to pageIndex,
                "limit" to pageCount
            )
    ), completion)
}

fun ApiHelper.getHotMoments(scope: CoroutineScope,
                            completion: suspend (ApiResult<List<MomentModel>>) -> Unit) {
    // The hot list takes no parameters and completes with a plain List instead of a PageResult, so
    // there is no page index to advance.
    request(scope, service.getHotMoments(), completion)
}

fun ApiHelper.getChildMoments(scope: CoroutineScope, pageIndex: Int, pageCount: Int,
                              completion: suspend (ApiResult<PageResult<MomentModel>>) -> Unit) {
    request(scope, service.getChildMoments(
            hashMapOf<String, Any>(
                    "index" to pageIndex,
                    "limit" to pageCount
            )
    ), completion)
}

fun ApiHelper.getTeacherMoments(scope: CoroutineScope, pageIndex: Int, pageCount: Int,
                                completion: suspend (ApiResult<PageResult<MomentModel>>) -> Unit) {
    request(scope, service.getTeacherMoments(
            hashMapOf<String, Any>(
                    "index" to pageIndex,
                    "limit" to pageCount
            )
    ), completion)
}

fun ApiHelper.getTeacherRankMoments(scope: CoroutineScope, rankId: String,
                                    completion: suspend (ApiResult<List<MomentModel>>) -> Unit) {
    // Rank moments are selected by rankId alone and come back as an unpaged List.
    request(scope, service.getTeacherRankMoments(
            hashMapOf<String, Any>(
                    "rankId" to rankId
            )
    ), completion)
}

fun ApiHelper.searchTeacherMoments(scope: CoroutineScope, keyword: String, time: Long, after: Boolean, count: Int,
                                   completion: suspend (ApiResult<List<MomentModel>>) -> Unit) {
    // Search pages by timestamp in the same way as getMomentComments. Calling with time 0, after =
    // false and count 10 sends the keyword plus limit 10, mode 0 and timestamp 0.
    request(scope, service.searchTeacherMoments(
            hashMapOf<String, Any>(
                    "keyword" to keyword,
                    "limit" to count,
                    "mode" to if (after) 1 else 0,
                    "timestamp" to time
            )
    ), completion)
}

fun ApiHelper.searchStudentMoments(scope: CoroutineScope, keyword: String, time: Long, after: Boolean, count: Int,
                                   completion: suspend (ApiResult<List<MomentModel>>) -> Unit) {
    // The map is built exactly as in searchTeacherMoments; only the service method differs.
    request(scope, service.searchStudentMoments(
            hashMapOf<String, Any>(
                    "keyword" to keyword,
                    "limit" to count,
                    "mode" to if (after) 1 else 0,
                    "timestamp" to time
            )
    ), completion)
}

fun ApiHelper.getLastVisitor(scope: CoroutineScope, who: String,
                             completion: suspend (ApiResult<BabyVisitor>) -> Unit) {
    // The who argument is sent under the generic key "text".
    request(scope, service.getLastVisitor(
            hashMapOf<String, Any>(
                    "text" to who
            )
    ), completion)
}
