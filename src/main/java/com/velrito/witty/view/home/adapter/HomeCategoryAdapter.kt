/*
 * Binds CourseGroup items to a course-card layout, with load-more support from the quick-adapter
 * library. Each bind fills the cover, name, intro and current price. The stage label and the
 * struck-through original price are shown or hidden per item. Because holders are recycled, both
 * branches set visibility explicitly.
 */
package com.velrito.witty.view.home.adapter

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.displayStage

class HomeCategoryAdapter :
    BaseQuickAdapter<CourseGroup, BaseViewHolder>(R.layout.item_category_course), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: CourseGroup) {
        val image = holder.getView<ShapeableImageView>(R.id.image)
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val tvStage = holder.getView<TextView>(R.id.tv_stage)
        val tvDesc = holder.getView<TextView>(R.id.tv_desc)
        val tvPrice = holder.getView<TextView>(R.id.tv_price)
        val tvOriginalPrice = holder.getView<TextView>(R.id.tv_original_price)
        image.loadImage(item.cover)
        tvTitle.text = item.name
        when{
            // A null or empty stage hides the label entirely rather than showing blank text.
            item.displayStage.isNullOrEmpty() -> tvStage.gone()
            else -> {
                // This is set explicitly because a recycled holder may have been hidden by an
                // earlier item.
                tvStage.visibility = View.VISIBLE
                tvStage.text = item.displayStage
            }
        }
        tvDesc.text = item.intro
        tvPrice.text = item.price.realPriceYuan()
        // Only a positive reduction shows the original price. A zero or negative reduction hides
        // it.
        if (item.price.reduction > 0) {
            tvOriginalPrice.visibility = View.VISIBLE
            // The OR keeps the paint's existing flags and adds the strike-through. The flag is not
            // cleared in the else branch, but the view is gone there.
            tvOriginalPrice.paint.flags = tvOriginalPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            tvOriginalPrice.text = "￥${item.price.originalPriceYuan()}"
        } else {
            tvOriginalPrice.gone()
        }
    }
}
