/*
 * Binds saved course entries into rows with a cover image, a name, a description and a saved or
 * not-saved label, and lets the list load more pages through LoadMoreModule. Each CourseContainer
 * of type 0 is read from its group, and every other type is read from its package. Missing fields
 * fall back to empty strings and to the not-saved state.
 */
package com.velrito.witty.view.me.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.course.isCollected

class CollectionAdapter
    : BaseQuickAdapter<CourseContainer, BaseViewHolder>(R.layout.item_collection),
    LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: CourseContainer) {
        val image = holder.getView<ShapeableImageView>(R.id.image)
        val name = holder.getView<TextView>(R.id.tv_name)
        val desc = holder.getView<TextView>(R.id.tv_desc)
        val collect = holder.getView<TextView>(R.id.tv_collect)
        val cover: String
        val title: String
        // Only the group branch sets intro, so package rows get an empty description. Setting it
        // on every bind also clears text left over from a recycled row.
        var intro = ""
        val collected: Boolean
        // Any type other than 0, including unknown values, takes the package branch. A null
        // package there gives a blank row that is marked not saved.
        when (item.type) {
            0 -> {
                val group = item.group
                cover = group?.cover ?: ""
                title = group?.name ?: ""
                intro = group?.intro ?: ""
                collected = group?.isCollected() ?: false
            }
            else -> {
                val cp = item.`package`
                cover = cp?.cover ?: ""
                title = cp?.name ?: ""
                collected = cp?.isCollected() ?: false
            }
        }
        image.loadImage(cover)
        name.text = title
        desc.text = intro
        // Both branches set the text and the start-side star together, so a recycled row never
        // keeps the previous item's state. The relative variant places the icon at the start in
        // right-to-left layouts as well.
        if (collected) {
            collect.text = "已收藏"
            collect.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_star, 0, 0, 0)
        } else {
            collect.text = "未收藏"
            collect.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.svg_star_gray,
                0,
                0,
                0
            )
        }
    }
}
