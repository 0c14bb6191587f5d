/*
 * Wraps the moment actions of feeding, commenting and liking or unliking moments and comments, on
 * behalf of a screen that owns the given context and coroutine scope. Every public method first
 * passes the account check and otherwise reports failure at once through its completion with
 * nulls. When the check passes, it forwards to momentManager and hands back what that callback
 * returns. The completion always runs before any toast or dialog. Feeding alone adds a time
 * throttle and a wallet check and sends its errors to handle, while the other methods toast errors
 * and coin rewards themselves.
 */
package com.velrito.witty.view.moment

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import androidx.core.content.ContextCompat

import com.velrito.witty.R
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.toastBehavior
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.checkAccount
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.LikeModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.response.BehaviorReward
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.me.RechargeCatActivity

import java.util.Date

import kotlinx.coroutines.CoroutineScope

class MomentVM(val context: Context, val scope: CoroutineScope) {
    /**
     * Time of the last feed that passed the throttle, shared by all reward calls on this instance;
     * it starts at zero, so the first call always passes.
     */
    var lastTime: Long = 0

    /**
     * 喂食
     */
    fun reward(moment: MomentModel, completion: (MomentModel?)->Unit) {
        if (!accountManager.checkAccount(context)) {
            completion(null)
            return
        }

        val trueTime = Date().getTrueTime()
        // Calls at most 500 ms apart are dropped without a network request. For example, with
        // lastTime at 1000 a call at 1400 gives a gap of 400 and is rejected without moving
        // lastTime, while a call at 1501 passes.
        if ((trueTime - lastTime) <= 500) {
            completion(null)
            return
        }
        // The window starts here, before the coin check, so a rejected attempt with no coins also
        // blocks a retry for 500 ms.
        lastTime = trueTime

        //如果无猫饼
        if (walletManager.wallet.coin <= 0) {
            // Goes through handle, so an empty wallet shows the recharge dialog instead of a
            // toast.
            handle(ApiError.COIN_POOR)
            completion(null)
            return
        }

        momentManager.rewardMoment(scope, moment) { item: MomentModel?, reward: BehaviorReward?, error: ApiError? ->
            completion(item)
            // A null error does nothing in handle, so a successful feed shows no message and its
            // reward is ignored.
            handle(error)
        }
    }

    /**
     * 回复
     */
    fun sendComment(content: String, moment: MomentModel, reply: CommentModel? = null, completion: (MomentModel?, CommentModel?)->Unit) {
        if (!accountManager.checkAccount(context)) {
            completion(null, null)
            return
        }

        momentManager.sendComment(scope, content, moment, reply) { item: MomentModel?, comment: CommentModel?, reward: BehaviorReward?, error: ApiError? ->
            completion(item, comment)
            // A non-null item counts as success; only then is a positive reward toasted, while
            // failure falls back to a fixed message when the error has no description.
            if (item != null) {
                if (reward != null && reward.coin > 0) {
                    context.toastBehavior("评论成功\n获得${reward.coin}个喵饼")
                }
            }
            else {
                context.toast(error?.localizedDescription?:"评论失败")
            }
        }
    }

    /**
     * 给动态点赞
     */
    fun likeMoment(moment: MomentModel, completion: (MomentModel?)->Unit) {
        if (!accountManager.checkAccount(context)) {
            completion(null)
            return
        }

        momentManager.likeMoment(scope, moment) { item: MomentModel?, likeModel: LikeModel?, reward: BehaviorReward?, error: ApiError? ->
            completion(item)
            if (item != null) {
                if (reward != null && reward.coin > 0) {
                    context.toastBehavior("点赞成功\n获得${reward.coin}个喵饼")
                }
            }
            else {
                context.toast(error?.localizedDescription?:"点赞失败")
            }
        }
    }

    fun unlikeMoment(moment: MomentModel, completion: (MomentModel?)->Unit) {
        if (!accountManager.checkAccount(context)) {
            completion(null)
            return
        }

        momentManager.unlikeMoment(scope, moment) { item: MomentModel?, reward: BehaviorReward?, error: ApiError? ->
            completion(item)
            if (item != null) {
                if (reward != null && reward.coin > 0) {
                    context.toastBehavior("取消点赞成功\n获得${reward.coin}个喵饼")
                }
            }
            else {
                context.toast(error?.localizedDescription?:"取消点赞失败")
            }
        }
    }

    /**
     * 给评论点赞
     */
    fun likeComment(comment: CommentModel, completion: (MomentModel?)->Unit) {
        if (!accountManager.checkAccount(context)) {
            completion(null)
            return
        }

        momentManager.likeComment(scope, comment) { item: MomentModel?, reward: BehaviorReward?, error: ApiError? ->
            completion(item)
            if (item != null) {
                // After the server succeeds, the local comment's like list gets the current id
                // added so the UI matches without a reload. Nothing stops the same id being added
                // twice.
                comment.likes.add(momentManager.id)
                if (reward != null && reward.coin > 0) {
                    context.toastBehavior("点赞成功\n获得${reward.coin}个喵饼")
                }
            }
            else {
                context.toast(error?.localizedDescription?:"点赞失败")
            }
        }
    }

    fun unlikeComment(comment: CommentModel, completion: (MomentModel?)->Unit) {
        if (!accountManager.checkAccount(context)) {
            completion(null)
            return
        }

        momentManager.unlikeComment(scope, comment) { item: MomentModel?, reward: BehaviorReward?, error: ApiError? ->
            completion(item)
            if (item != null) {
                // removeAll drops every copy of the id, so duplicates left by likeComment are
                // cleared in one go.
                comment.likes.removeAll { it==momentManager.id }
                if (reward != null && reward.coin > 0) {
                    context.toastBehavior("取消点赞成功\n获得${reward.coin}个喵饼")
                }
            }
            else {
                context.toast(error?.localizedDescription?:"取消点赞失败")
            }
        }
    }

    /**
     * 猫饼不足时弹出充值提示，其余错误直接toast
     */
    private fun handle(error: ApiError?) {
        // Matches on the error code rather than the instance, so any ApiError with the COIN_POOR
        // code opens the dialog.
        if (error !=null && error.code==ApiError.COIN_POOR.code) {
            CustomDialog(context,false)
                .setTitle("提示")
                .setMessage(SpannableString("暂无猫饼，无法投喂小鱼干哦~\n" + "\n可直接充值喵饼，也可通过评价老师、发布作品、作品分享和作品评论活跃行为获得喵饼").apply {
                    // Colours only the explanation in gray: the span starts right after the header
                    // and its two newlines and runs to the end of the message.
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context,R.color.colorTextGray)),
                        "暂无猫饼，无法投喂小鱼干哦~\n\n".length,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                })
                .setCancelListener("取消")
                .setConfirmListener("充值喵饼") {
                    RechargeCatActivity.launch(context)
                }
                .show()
        } else {
            // Other errors are toasted only when they carry a description, and a null error shows
            // nothing.
            error?.localizedDescription?.let{ context.toast(it) }
        }
    }
}
