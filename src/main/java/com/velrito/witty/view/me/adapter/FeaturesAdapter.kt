/*
 * Binds each string to the row's title text; the titles come from whoever sets the adapter's data.
 */
package com.velrito.witty.view.me.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R

/**
 * One row per feature title.
 */
class FeaturesAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_features) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_title, item)
    }
}
