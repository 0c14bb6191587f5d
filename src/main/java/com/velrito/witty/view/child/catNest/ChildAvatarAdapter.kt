/*
 * Binds each owned avatar frame to a grid cell by loading its image and styling the cell's button
 * as either worn and disabled, or wearable. The worn state comes from the current child's frame in
 * familyManager, so rows must be rebound after that frame changes. Button taps are handled by the
 * activity through the child-click id registered in init.
 */
package com.velrito.witty.view.child.catNest

import android.graphics.Color
import android.widget.Button
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.net.http.response.OwnedGoods
import com.velrito.witty.view.child.ChildAvatarView

class ChildAvatarAdapter : BaseQuickAdapter<OwnedGoods<AvatarFrame>, BaseViewHolder>(R.layout.item_child_avatar_list) {

    init {
        // Without this registration the activity's item-child click listener would receive no taps
        // on btn.
        addChildClickViewIds(R.id.btn)
    }

    override fun convert(holder: BaseViewHolder, item: OwnedGoods<AvatarFrame>) {
        val button = holder.itemView.findViewById<Button>(R.id.btn)
        val view = holder.itemView.findViewById<ChildAvatarView>(R.id.avatarView).avatarDecorator
        view.loadImage(item.target?.img)

        // A frame counts as worn only when the current child's frame has this item's id and has
        // not expired. A null child or frame gives false, which leaves the button enabled.
        val isApply = familyManager.currentChild?.childInfo?.frame?.id == item.id && familyManager.currentChild?.childInfo?.frame?.isExpired() == false
        if (isApply) {
            button.setBackgroundResource(R.drawable.bg_avatar_list_item_btn_apply)
            button.setTextColor(Color.WHITE)
            button.text = "已装扮 "
            button.isEnabled = false
        } else {
            button.setBackgroundResource(R.drawable.bg_avatar_list_item_btn)
            button.setTextColor(Color.parseColor("#ff6C4949"))
            button.text = "装扮"
            button.isEnabled = true
        }

    }

}
