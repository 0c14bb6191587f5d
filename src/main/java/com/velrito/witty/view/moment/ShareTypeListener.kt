/*
 * Acts on the ShareType picked for MomentDetailsActivity. Both WeChat types build share text from
 * the current moment, show loading and load its first image at 200 by 200. ShareMomentListener
 * then shares and dismisses loading. DOWNLOAD first checks permissions, then downloads the video.
 * Other types do nothing.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.dialog.ShareDialog.ShareType

class ShareTypeListener(val activity: MomentDetailsActivity) : (ShareType) -> Unit {

    override fun invoke(shareType: ShareType) {
        when (shareType) {
            ShareType.WX_IM, ShareType.WX_TIMELINE -> {
                val model = activity.momentModel
                // With no moment loaded, nothing happens and no loading is shown.
                if (model != null) {
                    val topic: String
                    activity.showLoading()
                    // Teacher moments share their text as title with "@sender" as description.
                    // Other moments use fixed promotional copy.
                    val content = if (activity.momentModel?.category == MomentModel.Category.TEACHER) {
                        topic = "@${activity.momentModel?.senderName ?: ""}"
                        activity.momentModel?.text ?: ""
                    } else {
                        topic = "点击这里领取语言能力测评课程 >"
                        "${activity.momentModel?.senderName ?: ""}宝贝在示例应用发布作品啦，快来给TA点赞加油吧！"
                    }

                    val platform = when (shareType) {
                        ShareType.WX_IM -> SharePlatform.WECHAT
                        else -> SharePlatform.TIMELINE
                    }
                    // The image URL is null when contents is null or empty. Content is passed as
                    // the title and topic as the description.
                    activity.getBitmapByImageUrl(model.contents?.getOrNull(0)?.image, 200, 200,
                            ShareMomentListener(model, content, topic, platform, this))
                }

            }
            ShareType.DOWNLOAD -> {
                activity.checkPermissions { activity.downloadMomentVideo() }
            }
            else -> {

            }
        }
    }

}
