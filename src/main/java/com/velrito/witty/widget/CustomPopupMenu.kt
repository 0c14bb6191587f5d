package com.velrito.witty.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrito.witty.common.ext.dip

/**
 * A list of menu items in a popup. A tap on an item closes the menu and runs the item's action.
 */
class CustomPopupMenu(private val context: Context) {

    private val popup = PopupWindow(context).apply {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }

    fun setMenuList(menus: List<PopMenu>): CustomPopupMenu {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        menus.forEach { menu ->
            list.addView(TextView(context).apply {
                text = menu.text
                textSize = 15f
                setTextColor(ContextCompat.getColor(context, menu.colorId))
                setPadding(context.dip(24), context.dip(12), context.dip(24), context.dip(12))
                setOnClickListener {
                    popup.dismiss()
                    menu.action()
                }
            })
        }
        popup.contentView = list
        return this
    }

    /**
     * Shows the menu at the top right corner under anchor, as the system overflow menu sits.
     */
    fun showAtLocationLikeAndroidDefault(anchor: View) {
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        popup.showAtLocation(anchor, Gravity.TOP or Gravity.END, context.dip(8), location[1] + anchor.height)
    }
}
