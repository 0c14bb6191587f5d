/*
 * Runs once the share image has loaded, and the bitmap may be null. It hides the activity's
 * loading indicator and shares a link built from model.id with the given title, description and
 * platform. Then it reports the share through momentManager.
 */
package com.velrito.witty.view.moment

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.model.moment.MomentModel

class ShareMomentListener(
    private val model: MomentModel,
    private val shareTitle: String,
    private val shareDesc: String,
    private val sharePlatform: SharePlatform,
    private val outer: ShareTypeListener
) : (Bitmap?) -> Unit {

    override fun invoke(bitmap: Bitmap?) {
        outer.activity.dismissLoading()
        val url = "https://www.app.example/static/vue-share?momentId=${model.id}"
        outer.activity.sharedTools.share(url, shareTitle, shareDesc, bitmap, sharePlatform)
        // The result callback ignores all three of its arguments, so nothing on screen changes
        // whatever the report returns.
        momentManager.shareMoment(outer.activity.lifecycleScope, model) { _, _, _ -> }
    }

}
