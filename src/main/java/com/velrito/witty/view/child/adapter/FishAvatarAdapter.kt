/*
 * Binds each AvatarFrame into a row showing its decorator image, its name and its price, with a
 * free label when the price is zero. Rows not yet owned take clicks and hand the view, the item
 * and a result callback to the optional exchange function. A true result marks the item owned and
 * updates the button text, so later binds of the row take the owned branch.
 */
package com.velrito.witty.view.child.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.view.child.ChildAvatarView
import com.velrito.witty.view.child.click

class FishAvatarAdapter(val exchange: ((View, AvatarFrame, (Boolean) -> Unit) -> Unit)? = null)
    : BaseQuickAdapter<AvatarFrame, BaseViewHolder>(R.layout.item_child_fish_avatar) {

    override fun convert(holder: BaseViewHolder, item: AvatarFrame) {

        with(holder) {
            val avatar = getView<ChildAvatarView>(R.id.name)
            val exchangeNum = getView<TextView>(R.id.tv_exchange_num)
            val tvExchange = getView<TextView>(R.id.tv_exchange)
            val name = getView<TextView>(R.id.tv_avatar_name)
            avatar.avatarDecorator.loadImage(item.img)

            name.text = item.name

            exchangeNum.text = if (item.extra.price==0) "免费" else item.extra.price.toString()

            if (item.owned) {
                tvExchange.text = "已兑换"
                tvExchange.click {}
                itemView.setOnClickListener(null)
            } else {
                tvExchange.text = "兑换"
                // The listener stays on the row after a successful exchange, because only the
                // button's listener is cleared. The owned recheck inside it ignores any later tap
                // instead of calling exchange again.
                itemView.click { v->
                    if (item.owned) return@click
                    exchange?.invoke(v, item) {
                        if (it) {
                            // Setting this on the model, not just the view, keeps the owned state
                            // when the row is rebound.
                            item.owned = true
                            tvExchange.text = "已兑换"
                            tvExchange.setOnClickListener(null)
                        }
                    }
                }
            }
        }
    }
}
