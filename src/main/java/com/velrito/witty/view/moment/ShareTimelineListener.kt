/*
 * Bitmap callback fixed to the TIMELINE platform. It hides loading and shares the moment link with
 * the moment text as title, an empty description and the given QR bitmap, then reports the share
 * through momentManager.
 */
package com.velrito.witty.view.moment

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.model.moment.MomentModel

class ShareTimelineListener(private val model: MomentModel, private val outer: ShareTypeListener) : (Bitmap?) -> Unit {


    override fun invoke(qrCode: Bitmap?) {
        outer.activity.dismissLoading()
        val url = "https://www.app.example/static/vue-share?momentId=${model.id}"
        val content = model.text
        outer.activity.sharedTools.share(url, content, "", qrCode, SharePlatform.TIMELINE)
        momentManager.shareMoment(outer.activity.lifecycleScope, model) { _, _, _ -> }
    }

}
