/*
 * Click handler that toggles select-all on the cart entry the holder currently shows, reading that
 * entry from the adapter's data at click time.
 */
package com.velrito.witty.view.me.adapter

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder

internal class ShopCarSelectToggleListener(private val adapter: ShopCarAdapter,
                                           private val holder: BaseViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        if (adapter.data[holder.adapterPosition].isSelectAll) {
            adapter.data[holder.adapterPosition].unselectAll()
        } else {
            adapter.data[holder.adapterPosition].selectAll()
        }
    }
}
