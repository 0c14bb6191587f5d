/*
 * Binds teacher moment cards in a paged list: the first content image, the sender name and the
 * like count, then one of two layouts chosen by the teacher's master flag. convert stores the
 * holder's views in fields through initView and only then calls bind, so the fields point at the
 * row being bound. Because holders are reused, each branch sets the visibility of all four
 * switching views, and the tag row is cleared before it is refilled.
 */
package com.velrito.witty.view.moment.adapter

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toSimplicityNumber
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.widget.WittyRatingBar
import com.velrito.witty.widget.WittyTextView

class TeacherMomentAdapter : BaseQuickAdapter<MomentModel, BaseViewHolder>(R.layout.item_teacher_moment), LoadMoreModule {
    private lateinit var image: ShapeableImageView
    private lateinit var tvName: TextView
    private lateinit var ratingBar: WittyRatingBar
    private lateinit var tvMaster: WittyTextView
    private lateinit var tvLikeNum: TextView
    private lateinit var tagsLayout: LinearLayout
    private lateinit var tvDesc: TextView

    override fun convert(holder: BaseViewHolder, item: MomentModel) {
        initView(holder)
        bind(item)
    }

    private fun initView(holder: BaseViewHolder) {
        image = holder.getView(R.id.image)
        tvName = holder.getView(R.id.tv_name)
        ratingBar = holder.getView(R.id.ratingBar)
        tvMaster = holder.getView(R.id.tv_master)
        tvLikeNum = holder.getView(R.id.tv_like_num)
        tagsLayout = holder.getView(R.id.tags_layout)
        tvDesc = holder.getView(R.id.tv_desc)
    }

    private fun bind(momentModel: MomentModel) {
        // This is null for missing or empty contents, so first() never runs on an empty list.
        val imgUrl = momentModel.contents?.takeIf { it.isNotEmpty() }?.first()?.image
        image.loadImage(imgUrl)
        tvName.text = momentModel.senderName
        tvLikeNum.text = momentModel.likeCount.toSimplicityNumber()
        val drawableId = if (momentModel.liked) R.drawable.svg_liked else R.drawable.svg_like
        tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableId, 0, 0, 0)

        val teacherInfo = momentModel.userInfo?.teacherInfo
        // Masters show their introduction; other teachers show rating and labels
        if (teacherInfo?.master == true){
            tvMaster.visible()
            ratingBar.gone()
            tagsLayout.gone()
            tvDesc.visible()
            tvDesc.text = momentModel.userInfo?.teacherInfo?.introduce ?: ""
        } else {
            tvMaster.gone()
            ratingBar.visible()
            tagsLayout.visible()
            tvDesc.gone()
            // A missing score or level shows as zero on the rating bar.
            val levelInt = teacherInfo?.score?.level ?: 0
            ratingBar.setRatingNum(levelInt)
            // Removes tags left by a previously bound moment; without this, a reused row would
            // pile up labels.
            tagsLayout.removeAllViews()
            teacherInfo?.labels?.forEach {
                // The tag is inflated with a null parent, so the layout params on its root in the
                // XML are not applied when it is added to the row.
                val view = LayoutInflater.from(context).inflate(R.layout.item_teacher_moment_tag, null)
                val tvTagContent = view.findViewById<WittyTextView>(R.id.tv_tag_content)
                tvTagContent?.text = it
                tagsLayout.addView(view)
            }
        }
    }
}
