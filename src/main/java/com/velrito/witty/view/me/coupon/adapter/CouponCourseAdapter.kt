/*
 * Binds course groups to item_coupon_course rows, showing the cover, name, stage label, intro and
 * price, and LoadMoreModule lets the list page in more items. Each bind sets the visibility of the
 * label and the original price in both directions, so recycled rows stay consistent.
 */
package com.velrito.witty.view.me.coupon.adapter

import android.graphics.Paint
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.displayStage

class CouponCourseAdapter : BaseQuickAdapter<CourseGroup, BaseViewHolder>(
        R.layout.item_coupon_course, null
), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: CourseGroup) {

        val ivImage = holder.getView<ShapeableImageView>(R.id.image)
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvLabel = holder.getView<TextView>(R.id.tv_label)
        val tvDesc = holder.getView<TextView>(R.id.tv_desc)
        val tvPrice = holder.getView<TextView>(R.id.tv_price)
        val tvOriginalPrice = holder.getView<TextView>(R.id.tv_original_price)

        ivImage.loadImage(item.cover)
        tvName.text = item.name
        // The label is hidden when displayStage is null or empty, and shown with its text
        // otherwise.
        item.displayStage.apply {
            if (isNullOrEmpty()) {
                tvLabel.gone()
            } else {
                tvLabel.visible()
                tvLabel.text = item.displayStage
            }
        }
        tvDesc.text = item.intro
        tvPrice.text = item.price.realPriceYuan()

        // OR-ing the strike-through flag is idempotent, so setting it on every bind does not
        // stack.
        tvOriginalPrice.paint.flags = tvOriginalPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        // The struck-out original price appears only when the price has a positive reduction.
        if (item.price.reduction > 0) {
            tvOriginalPrice.visible()
            tvOriginalPrice.text = "￥${item.price.originalPriceYuan()}"
        } else {
            tvOriginalPrice.gone()
        }

    }
}
