/*
 * Binds invite records into rows of item_invitation_list, showing the acceptor and the invite
 * time. It starts empty and supports paged loading through LoadMoreModule.
 */
package com.velrito.witty.view.me.invitaion.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.net.http.response.SpreadInviteRecord

/**
 * Description : 邀请列表适配器
 */
class InvitationListAdapter : BaseQuickAdapter<SpreadInviteRecord, BaseViewHolder>
    (R.layout.item_invitation_list, null), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: SpreadInviteRecord) {
        val tvUser: TextView = holder.getView(R.id.tv_user)
        val tvDate: TextView = holder.getView(R.id.tv_date)

        tvUser.text = "用户  ${item.acceptor}"
        // The pattern keeps only the year, month and day of createdTime, joined by dots, and drops
        // the time of day.
        tvDate.text = "成功邀请时间:${item.createdTime.toTime("yyyy.MM.dd")}"

    }
}
