/*
 * Binds reward credit records into rows of item_invitation_details. The adapter starts with no
 * data (a null list) and takes paged loading through LoadMoreModule.
 */
package com.velrito.witty.view.me.invitaion.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.net.http.response.SpreadCreditRecord

/**
 * Description : 奖励价格适配器
 */
class InvitationDetailsAdapter : BaseQuickAdapter<SpreadCreditRecord, BaseViewHolder>
    (R.layout.item_invitation_details, null), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: SpreadCreditRecord) {
        val tvContent: TextView = holder.getView(R.id.tv_user)
        val tvPrice: TextView = holder.getView(R.id.tv_price)

        tvContent.text = item.desc
        // The points are always shown with a plus sign, so a num of 5 reads "+5积分".
        tvPrice.text = "+${item.num}积分"
    }
}
