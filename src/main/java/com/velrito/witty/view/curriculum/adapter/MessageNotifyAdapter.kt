package com.velrito.witty.view.curriculum.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.model.notice.showTime

class MessageNotifyAdapter : BaseQuickAdapter<NoticeModel, BaseViewHolder>(R.layout.item_message_notify), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: NoticeModel) {
        val tvDate = holder.getView<TextView>(R.id.tvDate)
        val tvContent = holder.getView<TextView>(R.id.tvContent)
        val viewMessage = holder.getView<View>(R.id.dot_message)

        tvDate.text = item.showTime()
        tvContent.text = item.content

        // Both branches set the dot because holders are recycled. Unread notices show it, read
        // ones hide it.
        if (item.isRead) {
            viewMessage.gone()
        } else {
            viewMessage.visible()
        }
        // Registered on every bind so a later read-state change on this notice updates this row's
        // dot without a rebind.
        item.setReadChanged { value ->
            if (value) {
                viewMessage.gone()
            } else {
                viewMessage.visible()
            }
        }
    }
}
