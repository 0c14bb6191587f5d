/*
 * Opens a share page in WebViewActivity, putting the stored id in the user query parameter.
 */
package com.velrito.witty.view.moment

import android.view.View
import com.velrito.witty.view.common.WebViewActivity

internal class ShareWebClickListener(private val id: String, private val activity: MomentDetailsActivity) : View.OnClickListener {

    override fun onClick(source: View) {
        val href = String.format(
                "https://www.moments.example/static/vue-parent?user=%s", id)
        WebViewActivity.launch(activity, href)
    }

}
