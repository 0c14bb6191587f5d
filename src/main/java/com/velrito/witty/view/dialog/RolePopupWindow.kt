/*
 * Shows a popup that lists role codes in a two-column grid, with a radio mark beside each one. The
 * constructor builds an adapter over the given list, inflates the layout, sets up back-key
 * dismissal and attaches the grid. Tapping a row records that role as selected and redraws the
 * rows. It then hands the role and its position to a callback that forwards them to the caller's
 * listener and closes the popup.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.model.family.MemberInfo
import com.velrito.witty.view.base.BaseAdapter

class RolePopupWindow(
    context: Context?, private val arrayList: ArrayList<Int>,
    private val selectChangedListener: ((Int, Int) -> Unit)? = null
) : PopupWindow(context) {

    init {
        // The listener is called before dismiss, so it runs while the popup is still showing.
        val adapter = Adapter { role, position ->
            selectChangedListener?.invoke(role, position)
            dismiss()
        }
        adapter.addAll(arrayList)

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_role, null)
        // Measuring with no constraints fills in the content's measured size before the popup is
        // shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        contentView.isFocusable = true
        contentView.isFocusableInTouchMode = true
        // Both the window and the content view must take focus for the key listener below to get
        // the back key, and touches outside the popup do not close it.
        this.isFocusable = true
        this.isOutsideTouchable = false
        contentView.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            } else {
                false
            }

        }
        // This throws if the context passed in was null.
        setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.mipmap.ic_popup_bottom_bg))
        val view = contentView.findViewById<RecyclerView>(R.id.recyclerview)
        view.layoutManager = GridLayoutManager(context, 2)
        view.itemAnimator = null
        view.adapter = adapter


    }


    inner class Adapter(val selectChangedListener: ((Int, Int) -> Unit)? = null) :
        BaseAdapter<Int, RecyclerView.ViewHolder>() {
        /**
         * This holds a role value, not a position, and starts at 1, so a row whose role equals 1
         * shows as selected until another row is tapped.
         */
        var check: Int = 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_role_select_popup))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val checkImage = itemView.findViewById<ImageView>(R.id.iv_radio)
            val content = itemView.findViewById<TextView>(R.id.tv_content)

            init {
                itemView.setOnClickListener {
                    doWithPosition {
                        check = getItem(it)
                        // Rebinding every row clears the mark on the previously selected role.
                        notifyDataSetChanged()
                        selectChangedListener?.invoke(getItem(it), it)
                    }

                }
            }


            fun bind(role: Int) {
                content.text = MemberInfo.Role.name(role)
                if (check == role) {
                    checkImage.setImageResource(R.drawable.svg_radio_selected)
                } else {
                    checkImage.setImageResource(R.drawable.svg_radio_select)
                }


            }


        }
    }


}
