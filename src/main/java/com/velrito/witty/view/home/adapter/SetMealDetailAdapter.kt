/*
 * A quick adapter over nullable strings that inflates item_set_meat_detail per row.
 */
package com.velrito.witty.view.home.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R

class SetMealDetailAdapter:BaseQuickAdapter<String?,BaseViewHolder>(R.layout.item_set_meat_detail) {
    override fun convert(holder: BaseViewHolder, item: String?) {
        // Null entries skip the view lookups below.
        if(item != null){
            val image = holder.getView<ShapeableImageView>(R.id.image)
            val tvTitle = holder.getView<TextView>(R.id.tv_title)
        }
    }
}
