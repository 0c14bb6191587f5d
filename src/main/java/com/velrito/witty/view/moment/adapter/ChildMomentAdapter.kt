/*
 * Binds moment items into a load-more list, showing the date, publish time, expandable text, first
 * image, like, comment, share and feed counts, and one tag per feed entry. Each convert runs
 * initView, then initListener, then bind on the same holder. The view fields live on the adapter
 * and are reassigned on every convert. Expand state is kept by moment id in expandTextMomentIds so
 * it can be restored when an item is bound again.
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
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toSimplicityNumber
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.commentCount
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.widget.ExpandableTextView
import com.velrito.witty.widget.WittyTextView

class ChildMomentAdapter : BaseQuickAdapter<MomentModel, BaseViewHolder>(R.layout.item_child_moment),
    LoadMoreModule {

    /**
     * Holds the ids of moments whose text is expanded. It lives on the adapter rather than the
     * view, so the state outlives view recycling and bind can re-apply it as 1 or 0.
     */
    val expandTextMomentIds = HashSet<String>()

    /**
     * These fields belong to the adapter, not the holder, so each convert overwrites them with the
     * current holder's views; they point at the right views only during that call.
     */
    private lateinit var tvDate: TextView
    private lateinit var tvPublishTime: TextView
    private lateinit var tvContent: ExpandableTextView
    private lateinit var image: ShapeableImageView
    private lateinit var layoutGiftInfo: LinearLayout
    private lateinit var tvLikeNum: TextView
    private lateinit var tvComment: TextView
    private lateinit var tvTrans: TextView
    private lateinit var tvGiftNum: TextView
    override fun convert(holder: BaseViewHolder, item: MomentModel) {

        // Order matters: initView must fill the lateinit fields before initListener and bind read
        // them, or the first convert throws UninitializedPropertyAccessException.
        holder.initView()
        holder.initListener(item)
        holder.bind(item)
    }

    private fun BaseViewHolder.initListener(momentModel: MomentModel) {

        // The listener is replaced on every bind, so a recycled view records expand and shrink
        // under the id of the moment it now shows.
        tvContent.setExpandListener(object : ExpandableTextView.OnExpandListener {
            override fun onExpand(view: ExpandableTextView) {
                expandTextMomentIds.add(momentModel.id)
            }

            override fun onShrink(view: ExpandableTextView) {
                expandTextMomentIds.remove(momentModel.id)
            }
        })
    }


    private fun BaseViewHolder.initView() {


        tvDate = getView(R.id.tv_date)
        tvPublishTime = getView(R.id.tv_publish_time)
        tvContent = getView(R.id.tv_content)
        image = getView(R.id.image)
        layoutGiftInfo = getView(R.id.layout_gift_info)
        tvLikeNum = getView(R.id.tv_like_num)
        tvComment = getView(R.id.tv_comment)
        tvTrans = getView(R.id.tv_trans)
        tvGiftNum = getView(R.id.tv_gift_num)
    }

    private fun BaseViewHolder.bind(momentModel: MomentModel) {
        tvDate.text = momentModel.createdTime.toTime("M月d日")
        tvPublishTime.text =
            momentModel.role + "发布于" + momentModel.createdTime.toTime("HH:mm")
        // Passes the view's current measured width and 1 if this moment's id is in
        // expandTextMomentIds, else 0, so a rebound item reopens in its last state.
        tvContent.updateForRecyclerView(momentModel.text,tvContent.measuredWidth,if((expandTextMomentIds.contains(momentModel.id))){1}else{0})

        // Uses the image of the first content entry; null or empty contents give null.
        image.loadImage(momentModel.contents?.takeIf { it.isNotEmpty() }?.first()?.image)
        tvLikeNum.text = momentModel.likeCount.toSimplicityNumber()
        tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (momentModel.liked) R.drawable.svg_liked_large else R.drawable.svg_like_large,
            0,
            0,
            0
        )
        tvComment.text = momentModel.commentCount.toSimplicityNumber()
        // A share count of zero or less shows the text label instead of a number.
        if (momentModel.shareCount <= 0) {
            tvTrans.text = "转发"
        } else {
            tvTrans.text = momentModel.shareCount.toSimplicityNumber()
        }
        tvGiftNum.text =
            if (momentModel.feedsCount > 0) momentModel.feedsCount.toSimplicityNumber() else "投喂"
        // Removes the tags left from the previously bound moment, since the holder is reused. For
        // example, a moment with two feed entries ends with exactly two tags, not two added to the
        // old ones.
        layoutGiftInfo.removeAllViews()
        momentModel.feeds.forEach {
            val giftView =
                LayoutInflater.from(context).inflate(R.layout.item_moment_gift_tag, null)
            giftView.findViewById<WittyTextView>(R.id.tv_text)?.text =
                "${it.name}投喂了${it.count}枚小鱼干"
            layoutGiftInfo.addView(
                giftView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }
}
