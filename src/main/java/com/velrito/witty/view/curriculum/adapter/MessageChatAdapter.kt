package com.velrito.witty.view.curriculum.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R

/**
 * Items are nullable strings. Only the content text is filled from each item.
 */
class MessageChatAdapter : BaseQuickAdapter<String?, BaseViewHolder>(R.layout.item_message_chat) {
    override fun convert(holder: BaseViewHolder, item: String?) {
        // A null item clears the content text, so a recycled row does not keep its previous text.
        item.apply {
            val name = holder.getView<TextView>(R.id.tvName)
            val cls = holder.getView<TextView>(R.id.tvClass)
            val tvRead = holder.getView<TextView>(R.id.tvRead)
            val tvNew = holder.getView<TextView>(R.id.tvNew)
            holder.getView<TextView>(R.id.tvContent).text = this
        }
    }
}
