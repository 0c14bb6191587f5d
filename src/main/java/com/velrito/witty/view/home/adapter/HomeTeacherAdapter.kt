/*
 * Shows moments as fixed-width cards with the first content image and the sender name. Tapping a
 * card opens MomentDetailsActivity for that item. TeacherHolder is inner, so it can reach the
 * adapter's getItem and itemCount. Each bind recomputes the right margin, so recycled views never
 * keep a stale spacing.
 */
package com.velrito.witty.view.home.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.margin
import com.velrito.witty.common.ext.screenWidth
import com.velrito.witty.common.ext.width
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.view.moment.MomentDetailsActivity

class HomeTeacherAdapter :
    BaseAdapter<MomentModel, HomeTeacherAdapter.TeacherHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeacherHolder {
        return TeacherHolder(parent.inflate(R.layout.item_home_teacher))
    }

    override fun onBindViewHolder(holder: TeacherHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    inner class TeacherHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val name: TextView = itemView.findViewById(R.id.tv_name)

        init {
            // Each card is 24.5% of the screen width. For example, 1080 px gives 264.6, which
            // toInt truncates to 264.
            itemView.width((screenWidth * 0.245).toInt())
            // The item is looked up at click time inside doWithPosition and is not captured during
            // bind.
            itemView.setOnClickListener { v ->
                doWithPosition { position ->
                    MomentDetailsActivity.launch(v.context,getItem(position))
                }
            }
        }

        fun bind(moment: MomentModel, position: Int) {
            // The last item gets no right margin and every other item gets 16 dp. With 5 items,
            // only position 4 gets 0.
            val margin = if (position == itemCount - 1) {
                0
            } else {
                itemView.context.dip(16)
            }
            itemView.margin(right = margin)
            // Null contents or an empty list passes null to loadImage.
            image.loadImage(moment.contents?.firstOrNull()?.image)
            name.text = moment.senderName
        }
    }
}
