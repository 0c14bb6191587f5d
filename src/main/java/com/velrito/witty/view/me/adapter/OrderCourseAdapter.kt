/*
 * Binds the goods of an order to rows that show a course's cover, name, age category, introduction
 * and price. The item's type decides whether a course is shown at all.
 */
package com.velrito.witty.view.me.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.wallet.OrderModel

class OrderCourseAdapter :
    BaseQuickAdapter<OrderModel.Goods, BaseViewHolder>(R.layout.item_order_course) {
    override fun convert(holder: BaseViewHolder, item: OrderModel.Goods) {
        val image = holder.getView<ShapeableImageView>(R.id.image)
        val name = holder.getView<TextView>(R.id.tv_name)
        val ageCate = holder.getView<TextView>(R.id.tv_age_cate)
        val desc = holder.getView<TextView>(R.id.tv_desc)
        val quantity = holder.getView<TextView>(R.id.tv_quantity)

        // Only type 0 goods carry a course to bind here. Other types clear the row's course views.
        if (item.type == 0){
            val course = item.course
            image.loadImage(course?.cover)
            // A missing course or name shows the placeholder, while a missing intro shows as
            // empty.
            name.text = course?.name?:"未知"
            val ageCateName = course?.category?.age?.name
            // isNullOrEmpty hides the tag for both null and empty names. Text is written only when
            // the tag is shown.
            if (ageCateName.isNullOrEmpty()) {
                ageCate.gone()
            } else {
                ageCate.visible()
                ageCate.text = ageCateName
            }
            desc.text = course?.intro?:""
            // The price view is filled from realPriceYuan. A missing price leaves null text, which
            // shows as empty.
            quantity.text = course?.price?.realPriceYuan()
        } else {
            // Every view is reset here so that a row recycled from a type 0 item shows none of
            // that item's course data.
            image.loadImage(null)
            name.text = ""
            ageCate.gone()
            desc.text = ""
            quantity.text = ""
        }

    }
}
