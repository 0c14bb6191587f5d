/*
 * Click handler for one stage: it takes the course at index from item's course list and selects it
 * in the cart entry at the holder's current layout position in the adapter's data.
 */
package com.velrito.witty.view.me.adapter

import android.view.View
import android.widget.LinearLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.manager.wallet.ShoppingCartModel
import kotlin.jvm.internal.Ref

internal class ShopCarStageClickListener(private val index: Int,
                                         private val adapter: ShopCarAdapter,
                                         private val stages: LinearLayout,
                                         private val cover: Ref.ObjectRef<String>,
                                         private val courseName: Ref.ObjectRef<String>,
                                         private val intro: Ref.ObjectRef<String>,
                                         private val holder: BaseViewHolder,
                                         private val item: ShoppingCartModel)
    : View.OnClickListener {
    override fun onClick(v: View) {
        // If item and the entry at that position differ, the course is chosen from item but
        // selected in the positioned entry.
        adapter.data[holder.layoutPosition].select(item.courses()[index])
    }

}
