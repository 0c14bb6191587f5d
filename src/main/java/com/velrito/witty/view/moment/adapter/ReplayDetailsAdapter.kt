/*
 * Lists a comment and its replies, inflating the comment layout for position 0 and the reply
 * layout for every later position. Both layouts bind through one ViewHolder, which fills in the
 * avatar, name, time, like count and content. A tap on the like count passes the row's position to
 * the optional clickLike callback.
 */
package com.velrito.witty.view.moment.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.toTimePeriod
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.liked
import com.velrito.witty.view.base.BaseAdapter

class ReplayDetailsAdapter(val clickLike: ((Int) -> Unit)? = null) :
    BaseAdapter<CommentModel, ReplayDetailsAdapter.ViewHolder>() {


    companion object {

        const val VIEW_TYPE_COMMENT = 0
        const val VIEW_TYPE_REPLY = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_COMMENT) {
            ViewHolder(parent.inflate(R.layout.item_replay_comment))
        } else {
            ViewHolder(parent.inflate(R.layout.item_replay))
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.tv_name)
        private val time: TextView = itemView.findViewById(R.id.tv_time)
        private val likeNum: TextView = itemView.findViewById(R.id.tv_like_num)
        private val content: TextView = itemView.findViewById(R.id.tv_content)
        /**
         * findViewById returns null when a layout has no view with this id, so this field is
         * nullable and set through a safe call in bind.
         */
        private val replyCount: TextView? = itemView.findViewById(R.id.tv_reply_num)

        init {
            likeNum.setOnClickListener {
                // Locks the view against repeated taps before resolving the position and passing
                // it to clickLike.
                it.repeatClickLock()
                doWithPosition {
                    clickLike?.invoke(it)
                }
            }
        }

        fun bind(comment: CommentModel) {
            avatar.loadImageForAvatar(comment.info.senderAvatar)
            name.text = comment.info.senderName
            // The time period and the HH:mm time are joined with no separator between them.
            time.text = comment.createdTime.toTimePeriod() + comment.createdTime.toTime("HH:mm")
            // With no likes, the text label is shown instead of "0".
            likeNum.text = if (comment.likes.size > 0) {
                comment.likes.size.toString()
            } else "点赞"
            likeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                if (comment.liked) R.drawable.svg_liked else R.drawable.svg_like,
                0
            )
            content.text = comment.info.content
            // Sets the total reply count only in layouts that contain the reply count view.
            replyCount?.text = "全部回复（${comment.replyInfo.count}）"
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the first row is the comment; every other row uses the reply type.
        return if (position == 0) VIEW_TYPE_COMMENT else VIEW_TYPE_REPLY
    }


}
