/*
 * Binds each leaderboard row from a MedalRank. The row's adapter position decides whether it shows
 * a place icon or a number. Positions 0 to 2 show a distinct icon with the number hidden, and
 * later rows show a 1-based number with the icon hidden. The avatar, name and medal count come
 * from the item.
 */
package com.velrito.witty.view.child.catNest

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.net.http.response.MedalRank

class MedalRankingAdapter :
    BaseQuickAdapter<MedalRank, BaseViewHolder>(R.layout.item_medal_ranking) {

    override fun convert(holder: BaseViewHolder, item: MedalRank) {
        val icRanking = holder.itemView.findViewById<ImageView>(R.id.ic_ranking)
        val name = holder.itemView.findViewById<TextView>(R.id.name)
        val ranking = holder.itemView.findViewById<TextView>(R.id.tv_ranking)
        val count = holder.itemView.findViewById<TextView>(R.id.count)
        val avatar = holder.itemView.findViewById<ImageView>(R.id.avatar)
        when (holder.adapterPosition) {
            0 -> icRanking.setImageResource(R.drawable.ic_medal_ranking_champion)
            1 -> icRanking.setImageResource(R.drawable.ic_runner_up)
            2 -> icRanking.setImageResource(R.drawable.ic_third_place)
            else -> icRanking.setImageResource(R.drawable.ic_medal_ranking_champion)
        }

        // The rank is 1-based, so position 3 shows "4".
        ranking.text = (holder.adapterPosition + 1).toString()
        // INVISIBLE rather than GONE keeps the view's space in the layout, so the number and the
        // icon swap without shifting the row.
        ranking.visibility =
            if (holder.adapterPosition < 3) View.INVISIBLE else View.VISIBLE
        icRanking.visibility =
            if (holder.adapterPosition < 3) View.VISIBLE else View.INVISIBLE

        // If child or childInfo is null, null is passed for the avatar and the name.
        avatar.loadImageForAvatar(item.child?.childInfo?.avatar)
        count.text = "${item.count}枚"
        name.text = item.child?.childInfo?.name
    }
}
