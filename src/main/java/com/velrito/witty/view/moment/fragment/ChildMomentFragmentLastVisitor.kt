/*
 * Shows the latest visitor on the fragment's view. It switches to the main thread and, only when
 * the result succeeds with data, reveals the visitor layout and fills in the visit date and
 * message.
 */
package com.velrito.witty.view.moment.fragment

import android.widget.TextView
import com.velrito.witty.R
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.BabyVisitor
import com.velrito.witty.widget.WittyLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChildMomentFragment.showLastVisitor(apiResult: ApiResult<BabyVisitor>) {
    withContext(Dispatchers.Main) {
        // A failed or empty result leaves the layout's visibility as it was.
        if (!apiResult.isSuccess) return@withContext
        val data = apiResult.success ?: return@withContext

        // This throws if the fragment no longer has a view when the coroutine resumes.
        val layoutVisit = view!!.findViewById<WittyLayout>(R.id.layout_visitor)
        layoutVisit.visible()

       val visitTime = view!!.findViewById(R.id.tv_visit_time) as TextView
       visitTime.text = data.createdTime.toTime("yyyy年MM月dd日")

        val visitor = view!!.findViewById<TextView>(R.id.tv_visitor)
        visitor.text = "${data.text}刚刚来看过啦"
    }
}
