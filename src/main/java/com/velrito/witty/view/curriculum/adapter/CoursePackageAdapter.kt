/*
 * Binds each CoursePackage to a card of the item_course_package layout, showing its cover image
 * and name. LoadMoreModule lets the list load further pages of packages. The card width is set
 * once, when the holder is created, and not on each bind.
 */
package com.velrito.witty.view.curriculum.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.screenWidth
import com.velrito.witty.model.course.CoursePackage

class CoursePackageAdapter :
    BaseQuickAdapter<CoursePackage, BaseViewHolder>(R.layout.item_course_package),
    LoadMoreModule {

    override fun createBaseViewHolder(view: View): BaseViewHolder {
        val layoutParams = view.layoutParams
        // Each card is 43% of the screen width. For example, a 1080-pixel screen gives (1080 *
        // 0.43).toInt() = 464 pixels, so two cards take 86% of the width.
        layoutParams.width = (screenWidth * 0.43f).toInt()
        view.layoutParams = layoutParams
        return super.createBaseViewHolder(view)
    }

    override fun convert(holder: BaseViewHolder, item: CoursePackage) {
        holder.getView<ShapeableImageView>(R.id.imageview).loadImage(item.cover)
        holder.getView<TextView>(R.id.tv_title).text = item.name
    }
}
