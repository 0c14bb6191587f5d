/*
 * Shares a moment to WeChat. It shows loading, loads the first content image as a 200 by 200
 * bitmap, then shares a link built from the moment id with the text and bitmap, and records the
 * share through momentManager.
 */
package com.velrito.witty.view.moment.fragment

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.view.base.BaseActivity

class ShareMomentWechatAction(
    private val fragment: ChildMomentFragment,
    private val momentModel: MomentModel,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        val cur = momentModel
        (fragment.activity as? BaseActivity)?.showLoading()
        fragment.getBitmapByImageUrl(
            cur.contents?.firstOrNull()?.image, 200, 200) { bitmap ->
            ((fragment.activity as? BaseActivity)?.dismissLoading() ?: Unit)
            fragment.sharedTools.share(
                String.format("https://www.share-host.example/static/vue-share?momentId=%s", cur.id),
                cur.text,
                "",
                bitmap,
                SharePlatform.WECHAT
            )
            // The share is recorded in the fragment's lifecycleScope, and its callback values are
            // ignored.
            momentManager.shareMoment(
                fragment.lifecycleScope,
                cur
            ) { _, _, _ -> }
        }
    }
}
