/*
 * Binds each course directory entry to a row with the course cover, name, introduction and an
 * age-category tag, all read from the entry's course. A null course leaves every text field blank.
 */
package com.velrito.witty.view.me.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.net.http.response.CourseDirModel
import com.velrito.witty.widget.WittyTextView

class ComplaintsTeacherAdapter :
    BaseQuickAdapter<CourseDirModel, BaseViewHolder>(R.layout.item_complaints_teacher) {
    override fun convert(holder: BaseViewHolder, item: CourseDirModel) {
        val image = holder.getView<ShapeableImageView>(R.id.image)
        val name = holder.getView<TextView>(R.id.tv_name)
        val ageCate = holder.getView<WittyTextView>(R.id.tv_age_cate)
        val desc = holder.getView<TextView>(R.id.tv_desc)

        val course = item.course
        image.loadImage(course?.cover)
        name.text = course?.name
        desc.text = course?.intro
        val ageCateName = course?.category?.age?.name
        ageCate.text = ageCateName
        // The tag is hidden only for an empty, non-null name. When the course, category or age is
        // missing, the name is null and the view stays visible with no text.
        ageCate.visibility = if (ageCateName != null && ageCateName.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
}
