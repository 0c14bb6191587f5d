/*
 * Binds each shopping-cart entry on the order-submission screen. An entry is read either from its
 * course group or, when that is null, from its package. For each course in that source, a stage
 * row is inflated that repeats the shared title and cover and shows the course's own age tag and
 * real price. The real prices are summed into the entry's total.
 */
package com.velrito.witty.view.curriculum.adapter

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.getPointYuan
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.manager.wallet.ShoppingCartModel
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.widget.WittyTextView

class SubmitOrderAdapter :
        BaseQuickAdapter<ShoppingCartModel, BaseViewHolder>(R.layout.item_submit_order_course) {

    override fun convert(holder: BaseViewHolder, item: ShoppingCartModel) {
        val titleView = holder.getView<TextView>(R.id.title)
        val priceView = holder.getView<TextView>(R.id.tv_total_price)
        val layoutStage = holder.getView<LinearLayout>(R.id.layout_stage)

        val group: CourseGroup?
        val cp: CoursePackage?
        val in_title: String?
        val cover: String?
        val desc: String?
        val courseList: List<CourseGroup.SampleCourseModel>?
        if (item.group != null) {
            // A group gives its intro as the description. A package, below, has none and shows an
            // empty string.
            group = item.group
            in_title = group?.name ?: ""
            cover = group?.cover ?: ""
            desc = group?.intro ?: ""
            courseList = group?.courses
        } else {
            cp = item.`package`
            in_title = cp?.name ?: ""
            cover = cp?.cover ?: ""
            desc = ""
            courseList = cp?.courses
        }
        titleView.text = in_title
        var totalPrice = 0L
        // Stage rows are rebuilt on every bind, so old rows in a recycled holder are removed
        // first.
        layoutStage.removeAllViews()
        // A null course list adds no rows and leaves the total at 0. For example, real prices of
        // 1990 and 2990 give totalPrice 4980, which is then formatted by getPointYuan.
        courseList?.forEach {
            totalPrice += it.price.real
            // The row is inflated against layoutStage without attaching, so its XML layout params
            // resolve, and it is added explicitly below.
            var courseView = LayoutInflater.from(context).inflate(R.layout.item_submit_order_course_stage, layoutStage, false)

            val image = courseView.findViewById<ShapeableImageView>(R.id.image)
            val title = courseView.findViewById<TextView>(R.id.tv_title)
            val tag = courseView.findViewById<WittyTextView>(R.id.tag)
            val tv_desc = courseView.findViewById<TextView>(R.id.tv_desc)
            val tv_price = courseView.findViewById<TextView>(R.id.tv_price)
            image.loadImage(cover)
            title.text = in_title
            // An empty age name hides the tag. Hiding it is safe here because each stage view is
            // freshly inflated, so nothing hidden carries over.
            if (it.category.age.name.isNotEmpty()) {
                tag.text = it.category.age.name
            } else {
                tag.gone()
            }
            tv_desc.text = desc
            tv_price.text = it.price.realPriceYuan()
            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
            layoutStage.addView(courseView, -1, -2)
        }
        priceView.text = totalPrice.getPointYuan()
    }


}
