/*
 * Binds records to a shared row layout that shows the date, the description, a signed value and a
 * fixed icon chosen by the caller. It also implements LoadMoreModule so that screens can page
 * through records.
 */
package com.velrito.witty.view.child.catNest

import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.net.http.response.RecordResult

class RecordAdapter(@DrawableRes private val iconResource: Int) :
    BaseQuickAdapter<RecordResult, BaseViewHolder>(R.layout.item_child_record), LoadMoreModule {

    init {
        // Load-more is not triggered while the first page doesn't fill the screen, so a short list
        // doesn't fire a page request at once.
        loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    override fun convert(holder: BaseViewHolder, item: RecordResult) {
        val tvDesc = holder.itemView.findViewById<TextView>(R.id.date)
        val tvTips = holder.itemView.findViewById<TextView>(R.id.desc)
        val tvCount = holder.itemView.findViewById<TextView>(R.id.count)
        val imgIcon = holder.itemView.findViewById<ImageView>(com.velrito.push.R.id.icon)
        // Formats the timestamp through toTime with the pattern yyyy.MM.dd.
        tvDesc.text = item.createdTime.toTime("yyyy.MM.dd")
        tvTips.text = item.desc
        // Type 0 gets a plus sign and every other type gets a minus. For example, value 5 shows as
        // +5 with type 0 and as -5 with type 1.
        tvCount.text = "${if (item.type == 0) "+" else "-"}${item.value}"
        imgIcon.setImageResource(iconResource)
    }

}
