/*
 * Fills each square moment card with the first content image, the sender name, up to three medal
 * icons and a like count with a liked or unliked icon. convert first fetches the card's views from
 * the holder into fields, then binds them, so the fields hold only the row being bound.
 */
package com.velrito.witty.view.moment.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toSimplicityNumber
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.child.HorizontalIconList

class SquareMomentAdapter : BaseQuickAdapter<MomentModel, BaseViewHolder>(R.layout.item_square_moment),
    LoadMoreModule {
    private lateinit var image: ShapeableImageView
    private lateinit var tvName: TextView
    private lateinit var tvLikeNum: TextView
    private lateinit var crownLayout: HorizontalIconList

    override fun convert(holder: BaseViewHolder, item: MomentModel) {
        initView(holder)
        // This is null when contents is null or empty, so first() is never called on an empty list
        // and loadImage receives null.
        val imgUrl = item.contents?.takeIf { it.isNotEmpty() }?.first()?.image
        image.loadImage(imgUrl)
        tvName.text = item.senderName
        // At most three medal icons of the child are shown
        val iconList = item.child?.childInfo?.medals?.take(3)?.map { goods ->  goods.target?.img ?: "" }
        crownLayout.setIconUrlList(iconList)
        tvLikeNum.text = item.likeCount.toSimplicityNumber()
        // The icon goes at the start edge; the three zeros clear the other compound drawables.
        val drawableId = if (item.liked) R.drawable.svg_liked else R.drawable.svg_like
        tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableId, 0, 0, 0)
    }
    /**
     * This must run before convert reads any field, because the lateinit views would throw if
     * still unset.
     */
    private fun initView(holder: BaseViewHolder) {
        image = holder.getView(R.id.image)
        tvName = holder.getView(R.id.tv_name)
        tvLikeNum = holder.getView(R.id.tv_like_num)
        crownLayout = holder.getView(R.id.horizon_icon_list)
    }

}
