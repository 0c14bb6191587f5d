/*
 * Binds each invite option in a list: an Int role code becomes a row reading 邀请 plus that role's
 * name with a visible icon, and the code 999 becomes an icon-less 自定义 row.
 */
package com.velrito.witty.view.me.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.family.MemberInfo

class RelativeInviteAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_relative_invite, null) {
    override fun convert(holder: BaseViewHolder, item: Int) {
        val icon: ImageView = holder.getView(R.id.iv_icon)
        val role: TextView = holder.getView(R.id.tv_role)
        // 999 marks the custom entry
        if (item == 999) {
            icon.gone()
            role.text = "自定义"
        } else {
            icon.visible()
            // When name returns null for an unknown role code, the row shows just the 邀请 prefix.
            role.text = "邀请" + (MemberInfo.Role.name(item) ?: "")
        }
    }
}
