/*
 * Binds each MedalModel into a row with its image, title and cost. A zero consume value shows a
 * free label. Unowned rows forward clicks to the optional exchange function with a result
 * callback. On a true result, the item is marked owned, the button text changes and the row's own
 * click listener is removed.
 */
package com.velrito.witty.view.child.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.model.wallet.MedalModel
import com.velrito.witty.view.child.click

class FishMedalAdapter(val exchange: ((View, MedalModel, (Boolean) -> Unit) -> Unit)? = null)
    : BaseQuickAdapter<MedalModel, BaseViewHolder>(R.layout.item_child_fish_medal) {

    override fun convert(holder: BaseViewHolder, item: MedalModel) {

        with(holder) {
            val image = getView<ImageView>(R.id.image)
            val title = getView<TextView>(R.id.title)
            val exchangeNum = getView<TextView>(R.id.tv_exchange_num)
            val tvExchange = getView<TextView>(R.id.tv_exchange)

            image.loadImage(item.img)
            title.text = item.name

            exchangeNum.text = if (item.extra.consume == 0) "免费" else item.extra.consume.toString()

            if (item.owned) {
                tvExchange.text = "已兑换"
                tvExchange.click {}
                itemView.setOnClickListener(null)
            } else {
                tvExchange.text = "兑换"
                // There is no owned check here. Repeat taps stop only once a successful result
                // clears this row listener.
                itemView.click { v ->
                    exchange?.invoke(v, item) {
                        if (it) {
                            item.owned = true
                            tvExchange.text = "已兑换"
                            itemView.setOnClickListener(null)
                        }
                    }
                }
            }
        }
    }

}
