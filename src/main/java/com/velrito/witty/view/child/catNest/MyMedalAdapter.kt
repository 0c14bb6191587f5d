/*
 * Binds a mixed list of medals and divider captions to two row layouts. The type delegate maps
 * each String to the divider layout and everything else to the medal layout. convert repeats the
 * same String test to choose how to bind a row, so the two checks must stay in step.
 */
package com.velrito.witty.view.child.catNest

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.model.wallet.MedalModel
import com.velrito.witty.net.http.response.OwnedGoods

class MyMedalAdapter : BaseDelegateMultiAdapter<Any, BaseViewHolder>() {

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<Any>() {
            override fun getItemType(data: List<Any>, position: Int): Int {
                // Only the item's class decides the type. For example, a String at position 3 gets
                // ITEM_TYPE_DIVIDER.
                return (if (data[position] is String) ITEM_TYPE_DIVIDER else ITEM_TYPE_NORMAL)
            }
        })
        getMultiTypeDelegate()?.addItemType(ITEM_TYPE_NORMAL, R.layout.item_my_medal)
            ?.addItemType(ITEM_TYPE_DIVIDER, R.layout.item_my_medal_divider)
    }

    override fun convert(holder: BaseViewHolder, item: Any) {
        if (item is String) {
            // Divider rows show the String itself as their caption.
            holder.itemView.findViewById<TextView>(R.id.tips).text = item
        } else {
            // The image and title ids come from com.velrito.push.R, not from this app's R class.
            holder.itemView.findViewById<ImageView>(com.velrito.push.R.id.image)
                .apply {
                    val model = when (item) {
                        is MedalModel -> {
                            item
                        }
                        is OwnedGoods<*> -> {
                            // OwnedGoods holds the medal in target, which is cast here, so a
                            // target of any other type throws.
                            item.target as MedalModel
                        }
                        else -> {
                            null
                        }
                    }
                    // Any item that is neither MedalModel nor OwnedGoods leaves model null, so
                    // both the image call and the title receive null.
                    loadImage(model?.img)
                    holder.itemView.findViewById<TextView>(com.velrito.push.R.id.title).text =
                        model?.name
                }
        }
    }

    companion object {
        private const val ITEM_TYPE_DIVIDER = 0
        private const val ITEM_TYPE_NORMAL = 1
    }
}
