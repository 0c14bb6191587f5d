/*
 * Shows mall goods as tiles with the goods image and the number of points needed to exchange them.
 */
package com.velrito.witty.view.me.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.net.http.response.MallGoods

class ExchangeMallAdapter :
    BaseQuickAdapter<MallGoods, BaseViewHolder>(R.layout.item_exchange_mall) {
    override fun convert(holder: BaseViewHolder, item: MallGoods) {
        val image = holder.getView<ShapeableImageView>(R.id.image)
        val desc = holder.getView<TextView>(R.id.tv_course_name)

        image.loadImage(item.imageUrl)
        // The view with id tv_course_name holds the points label: an integral of 500 shows as
        // "500积分兑换".
        desc.text = "${item.integral}积分兑换"
    }
}
