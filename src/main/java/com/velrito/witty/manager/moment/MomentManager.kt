/*
 * Checks the input for posting moments, comments and likes, builds the request models, and passes
 * them to ApiHelper extension calls together with completion blocks. A failed check calls
 * completion right away with an ApiError and returns before any request is made. Sending a moment
 * is the one path that does not call ApiHelper directly: it posts a SendMomentTask to uploadQueue.
 * The sender's identity comes from the constructor id, while names, avatars and family roles are
 * read from the shared familyManager and accountManager. deleteComment shows how results come
 * back: it posts EVENT_MOMENT_INFO_CHANGED on the default EventBus, then calls completion on
 * Dispatchers.Main.
 */
package com.velrito.witty.manager.moment

import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.clean
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.displayName
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.model.family.member
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.LikeModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.commentMoment
import com.velrito.witty.net.http.deleteMoment
import com.velrito.witty.net.http.deleteMomentComment
import com.velrito.witty.net.http.likeMoment
import com.velrito.witty.net.http.likeMomentComment
import com.velrito.witty.net.http.response.BehaviorReward
import com.velrito.witty.net.http.rewardMoment
import com.velrito.witty.net.http.shareMoment
import com.velrito.witty.net.http.unlikeMoment
import com.velrito.witty.net.http.unlikeMomentComment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class MomentManager(val id: String) {
    /**
     * Each manager owns its own queue, and every moment upload from sendMoment is posted to it
     * instead of running on the caller.
     */
    private val uploadQueue = DispatchQueue("MomentManager/upload")

    /**
     * These are the keys used for Event objects on EventBus; of the three, only
     * EVENT_MOMENT_INFO_CHANGED is posted in this class.
     */
    companion object {
        // 风采添加
        const val EVENT_MOMENT_ADDED = "event_moment_added"
        // 风采删除
        const val EVENT_MOMENT_DELETED = "event_moment_deleted"
        // 风采变化
        const val EVENT_MOMENT_INFO_CHANGED = "event_moment_info_changed"
    }

    fun deinit() {
    }

    /**
     * 发送风采
     */
    fun sendMoment(
        scope: CoroutineScope,
        video: MediaModel,
        cover: MediaModel,
        text: String?,
        lesson: WorkModel.Lesson? = null,
        completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit
    ) {
        // 检查文件是否过大
        if (video.fileSize > 10485760000L || cover.fileSize > 10485760000L) {
            // The video and the cover share one size limit, and a file over it in either one stops
            // the post.
            completion.invoke(
                null,
                null,
                ApiError.other("媒体过大，无法发布")
            )
            return
        }

        // 内容, 30字限制
        val content = text?.clean()
        // Null text counts as length 0, so a moment with no text is allowed; text that is 31
        // characters long after clean() is rejected.
        if ( (content?.length ?: 0) > 30) {
            completion.invoke(
                null,
                null,
                ApiError.other("内容不能超过30个字符")
            )
            return
        }

        // 没有宝贝
        if (familyManager.currentChild == null) {
            // The checks run in a fixed order: media size, then text, then child. With text that
            // is too long and no child, the text error is reported.
            completion.invoke(
                null,
                null,
                ApiError.other("你还没有添加宝贝，不能发布宝贝风采")
            )
            return
        }

        val moment = MomentModel()
        moment.user = id
        // The literal fallback is used when there is no current family or when id is not a member
        // of it.
        moment.role = familyManager.currentFamily?.member(id)?.roleName ?: "喵星人"
        // Moments tied to a lesson get category 1, and all others get 0.
        moment.category = if (lesson != null) {
            1
        } else {
            0
        }
        moment.lesson = lesson
        // Null content is stored as an empty string.
        moment.text = content.orEmpty()

        // The completion is handed to the task, so when and on which thread it runs depends on
        // SendMomentTask.
        uploadQueue.postRunnable(SendMomentTask(video, cover, moment, scope, completion))
    }

    /**
     * 删除风采
     */
    fun deleteMoment(scope: CoroutineScope, momentId: String, completion: (Boolean, String?) -> Unit) {
        // No local check is made; the result is handled by deleteMomentBlock, which is given the
        // moment id.
        ApiHelper.INSTANCE.deleteMoment(scope, momentId, deleteMomentBlock(momentId, completion))
    }

    /**
     * 投喂
     */
    fun rewardMoment(scope: CoroutineScope, moment: MomentModel, completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit) {
        // Teacher moments are rejected before any request is made.
        if (moment.category == MomentModel.Category.TEACHER) {
            completion.invoke(null, null, ApiError.other("教师风采不能投喂"))
            return
        }
        // If the current child is the moment's child, the relation's role name is used. If that
        // role name is null, or the child differs, or there is no child, the elvis falls back to
        // the account display name.
        val nameToReward = familyManager.currentChild?.let {
            if (it.id == moment.child?.id) {
                familyManager.relation(it)?.roleName
            } else {
                accountManager.displayName
            }
        } ?: accountManager.displayName
        ApiHelper.INSTANCE.rewardMoment(scope, moment.id, nameToReward, rewardMomentBlock(completion))
    }

    /**
     * 分享
     */
    fun shareMoment(scope: CoroutineScope, moment: MomentModel, completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit) {
        ApiHelper.INSTANCE.shareMoment(scope, moment.id, shareMomentBlock(completion))
    }

    /**
     * 发送评论
     */
    fun sendComment(scope: CoroutineScope, text: String, moment: MomentModel, replyComment: CommentModel? = null, completion: (MomentModel?, CommentModel?, BehaviorReward?, ApiError?) -> Unit) {
        val comment = text.clean()
        // Text that is empty after clean() is rejected before the length check runs.
        if (comment.isNullOrEmpty()) {
            completion(
                null, null, null,
                ApiError.other("评论内容不能为空")
            )
            return
        }
        // Exactly 200 characters passes, and 201 is rejected.
        if (comment.length > 200) {
            completion(
                null, null, null,
                ApiError.other("评论内容不能超过200个字符")
            )
            return
        }
        val commentModel = CommentModel()
        commentModel.momentId = moment.id
        commentModel.user = id
        commentModel.info.senderName = accountManager.displayName
        commentModel.info.senderAvatar = accountManager.currentAccount?.info?.avatar.orEmpty()
        commentModel.info.content = comment
        // Without replyComment all four origin fields stay null, so the comment is not a reply.
        commentModel.info.originId = replyComment?.id
        commentModel.info.originUser = replyComment?.user
        commentModel.info.originSenderName = replyComment?.info?.senderName
        commentModel.info.originSenderAvatar = replyComment?.info?.senderAvatar

        ApiHelper.INSTANCE.commentMoment(scope, commentModel, commentBlock(completion))
    }

    /**
     * 删除评论
     */
    fun deleteComment(scope: CoroutineScope, comment: CommentModel, moment: MomentModel, completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit) {
        ApiHelper.INSTANCE.deleteMomentComment(scope, moment.id, comment.id) { apiResult ->
            val result = apiResult.success
            // Success requires a non-null moment in the result. Otherwise completion gets whatever
            // apiResult.failure holds.
            if (result?.moment != null) {
                // The event is posted before switching to Main, so subscribers see the change
                // before completion runs.
                EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, result.moment))
                withContext(Dispatchers.Main) {
                    completion(result.moment, result.reward, null)
                }
            } else {
                withContext(Dispatchers.Main) {
                    completion(null, null, apiResult.failure)
                }
            }
        }
    }

    /**
     * 点赞
     */
    fun likeMoment(scope: CoroutineScope, moment: MomentModel, completion: (MomentModel?, LikeModel?, BehaviorReward?, ApiError?) -> Unit) {
        val likeModel = LikeModel()
        likeModel.momentId = moment.id
        // The like is credited to this manager's id, while the name and avatar come from the
        // current account.
        likeModel.user = id
        likeModel.info.senderName = accountManager.displayName
        likeModel.info.senderAvatar = accountManager.currentAccount?.info?.avatar.orEmpty()
        ApiHelper.INSTANCE.likeMoment(scope, likeModel, likeMomentBlock(completion))
    }

    /**
     * 取消点赞
     */
    fun unlikeMoment(scope: CoroutineScope, moment: MomentModel, completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit) {
        val likeId = moment.info.likeInfo.likeId
        // A null likeId means there is nothing to undo, so completion gets the unchanged moment
        // with no error and no request is sent.
        if (likeId == null) {
            completion(moment, null, null)
            return
        }

        ApiHelper.INSTANCE.unlikeMoment(scope, moment.id, likeId, unlikeMomentBlock(completion))
    }

    /**
     * 给评论点赞
     */
    fun likeComment(scope: CoroutineScope, comment: CommentModel, completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit) {
        // The moment is taken from comment.momentId, so the comment must already carry it.
        ApiHelper.INSTANCE.likeMomentComment(scope, comment.momentId, comment.id, likeCommentBlock(completion))
    }

    /**
     * 取消给评论点赞
     */
    fun unlikeComment(scope: CoroutineScope, comment: CommentModel, completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit) {
        // As with likeComment, the request uses the comment's own momentId and id.
        ApiHelper.INSTANCE.unlikeMomentComment(scope, comment.momentId, comment.id, unlikeCommentBlock(completion))
    }
}
