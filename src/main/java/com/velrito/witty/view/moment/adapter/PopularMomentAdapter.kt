/*
 * Shows popular moments as fixed-width cells, each with a rank, the first content image, the
 * sender name and the feed count. A click on a cell hands its moment to the optional clickCover
 * callback. The cell width is set once when the view is created, and the rank comes from the bind
 * position.
 */
package com.velrito.witty.view.moment.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.getScreenWidth
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toSimplicityNumber
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.widget.WittyLayout

class PopularMomentAdapter(val clickCover: ((MomentModel) -> Unit)? = null) :
    BaseAdapter<MomentModel, PopularMomentAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.item_popular_moment)
        view.layoutParams = view.layoutParams.apply {
            // Splits the screen width, less 16dp, into three equal cells. If dip(16) gives 48
            // pixels on a 1080-pixel screen, each cell is (1080 - 48) / 3 = 344 pixels wide.
            width = (getScreenWidth() - parent.context.dip(16)) / 3
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val item: WittyLayout = itemView.findViewById(R.id.item)
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val tvRank: TextView = itemView.findViewById(R.id.tv_rank)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvFishNum: TextView = itemView.findViewById(R.id.tv_fish_num)


        init {

            item.setOnClickListener {
                // The listener is set once per holder, so the item is looked up by the position
                // supplied at click time, not by the moment bound when the holder was created.
                doWithPosition {
                    clickCover?.invoke(getItem(it))
                }
            }
        }


        fun bind(momentModel: MomentModel, position: Int) {
            // Ranks start at 1, so position 0 shows "1".
            tvRank.text = (position + 1).toString()
            image.loadImage(momentModel.contents?.takeIf { it.isNotEmpty() }?.first()?.image)
            tvName.text = momentModel.senderName
            tvFishNum.text = momentModel.feedsCount.toSimplicityNumber()
        }
    }
}
