/*
 * Lists CourseGroup items as recommendation cards in one section of a vlayout DelegateAdapter,
 * showing the cover, name, an optional stage tag, the intro and prices. The outer DelegateAdapter
 * is kept so the click handlers can turn a position counted across all sections into this
 * section's own index. Both a tap on the card and a tap on its buy button pass the same
 * CourseGroup to clickItem.
 */
package com.velrito.witty.view.curriculum.adapter

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.displayStage
import com.velrito.witty.view.base.BaseDelegateAdapter
import com.velrito.witty.widget.WittyButton

class RecommendCourseAdapter(
    val delegate: DelegateAdapter,
    private val layoutHelper: LayoutHelper,
    val clickItem: ((CourseGroup) -> Unit)? = null
) : BaseDelegateAdapter<CourseGroup, RecommendCourseAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_recommend_course))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image = itemView.findViewById<ShapeableImageView>(R.id.image)
        private val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
        private val tvTag = itemView.findViewById<TextView>(R.id.tv_tag)
        private val tvDesc = itemView.findViewById<TextView>(R.id.tv_desc)
        private val tvPrice = itemView.findViewById<TextView>(R.id.tv_price)
        private val tvOriginalPrice = itemView.findViewById<TextView>(R.id.tv_original_price)
        private val btnBuy = itemView.findViewById<WittyButton>(R.id.btn_buy)

        init {
            // The strike-through flag is ORed into the existing paint flags once per holder, so
            // the original price is always drawn crossed out without losing other flags.
            tvOriginalPrice.paint.flags = tvOriginalPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            itemView.setOnClickListener {
                doWithPosition {
                    // findOffsetPosition maps the overall position to an index within this
                    // adapter. For example, if an earlier section has 3 rows, position 5 becomes
                    // 2.
                    val localPosition = delegate.findOffsetPosition(it)
                    // The range check drops taps whose index falls outside this adapter's items,
                    // such as a negative offset or an index past itemCount.
                    if (localPosition in 0 until itemCount) {
                        clickItem?.invoke(getItem(localPosition))
                    }
                }
            }

            // The buy button goes through the same lookup and callback as a tap on the card.
            btnBuy.setOnClickListener {
                doWithPosition {
                    val localPosition = delegate.findOffsetPosition(it)
                    if (localPosition in 0 until itemCount) {
                        clickItem?.invoke(getItem(localPosition))
                    }
                }
            }
        }

        fun bind(courseGroup: CourseGroup) {
            image.loadImage(courseGroup.cover)
            tvTitle.text = courseGroup.name
            val displayStage = courseGroup.displayStage
            // A null or empty stage hides the tag. The other branch calls visible again because a
            // recycled row may have been hidden.
            if (displayStage.isNullOrEmpty()) {
                tvTag.gone()
            } else {
                tvTag.visible()
                tvTag.text = courseGroup.displayStage
            }
            tvDesc.text = courseGroup.intro
            tvPrice.text = courseGroup.price.realPriceYuan()
            // The crossed-out original price shows only when reduction is above zero. Both visible
            // and gone are set because rows are recycled.
            if (courseGroup.price.reduction > 0) {
                tvOriginalPrice.visible()
                tvOriginalPrice.text = "￥${courseGroup.price.originalPriceYuan()}"
            } else {
                tvOriginalPrice.gone()
            }
        }

    }
}
