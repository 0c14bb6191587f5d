/*
 * Shows the members of a family with an avatar, role name, visit count and latest visit. It also
 * marks the member who is the signed-in account. When the viewer is a parent, each row gets a
 * switch that shows whether the member is in the managers list. The meIsParent and managers fields
 * are read only during binding, so callers set them before the data is bound or refresh the list
 * after changing them. Turning a switch passes the member and its new state to the optional
 * callback.
 */
package com.velrito.witty.view.me.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.model.family.MemberInfo
import com.velrito.witty.widget.SlideButton
import com.velrito.witty.widget.WittyTextView

class RelativeAdapter(
    val onSlideCheckedChange: ((item: MemberInfo, check: Boolean) -> Unit)? = null
) :
    BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.item_relative) {

    /**
     * Decides whether any switches appear. Every row reads it at bind time.
     */
    var meIsParent: Boolean = false
    /**
     * Holds member user ids. A row's switch is checked exactly when its item.user is in this list.
     */
    var managers: ArrayList<String> = arrayListOf()

    override fun convert(holder: BaseViewHolder, item: MemberInfo) {
        val avatar = holder.getView<ShapeableImageView>(R.id.iv_avatar)
        val role = holder.getView<TextView>(R.id.tv_course_name)
        val meTv = holder.getView<WittyTextView>(R.id.tv_age_cate)
        val visitTv = holder.getView<TextView>(R.id.tv_visit)
        val slide = holder.getView<SlideButton>(R.id.slide)

        avatar.loadImageForAvatar(item.avatar)
        role.text = item.roleName
        visitTv.text = "来过${item.accessNum}次"
        // The latest-visit time is appended only after at least one visit. It uses the pattern
        // month-day hour:minute, with an unpadded month and a two-digit day.
        if (item.accessNum > 0) {
            visitTv.append(" 最近：${item.lastAccessTime.toTime("M-dd HH:mm")}")
        }
        // The marker appears only on the member whose user equals the id of the current account.
        if (item.user == accountManager.currentAccount?.id) {
            meTv.visible()
        } else {
            meTv.gone()
        }
        if (meIsParent) {
            slide.visible()
            slide.setChecked(managers.contains(item.user))
        } else {
            slide.gone()
        }
        // A new listener is attached on every bind and captures this item, so a recycled holder
        // reports the member it currently shows.
        slide.setOnCheckedChangeListener(object : SlideButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
                onSlideCheckedChange?.invoke(item, isChecked)
            }
        })
    }
}
