/*
 * Lists picker items, each an icon with a title, and tracks one selected row. Setting
 * selectedIndex, from outside or by a row click, rebinds the old and new rows. bind highlights the
 * row whose position equals selectedIndex: it selects the row's icon and tints its title with the
 * theme color, while every other row gets white text. A click also passes the position to
 * itemClick.
 */
package com.velrito.witty.view.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseAdapter
import kotlin.properties.Delegates

class PickerTextAdapter(val itemClick: ((index : Int) -> Unit)? = null):
        BaseAdapter<PickerTextAdapter.ItemModel, PickerTextAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first row is highlighted before any click. Moving from 0 to 2 rebinds
     * only rows 0 and 2, and assigning the current value rebinds nothing.
     */
    var selectedIndex : Int by Delegates.observable(0) { _, old, new ->
        if (new != old){
            notifyItemChanged(old)
            notifyItemChanged(new)
        }
    }
    data class ItemModel(val title : String, val iconResId : Int, var progress : Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_beauty_picker))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val text: TextView = itemView.findViewById(R.id.tv_title)
        private val icon: ImageView = itemView.findViewById(R.id.iv_icon)

        fun bind(position: Int) {
            text.text = getItem(position).title
            icon.setImageResource(getItem(position).iconResId)
            // Selection is worked out again on every bind, so a recycled holder never keeps an old
            // highlight.
            icon.isSelected = position == selectedIndex
            if (icon.isSelected){
                text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorTheme))
            }else{
                text.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
            }
        }

        init {
            itemView.setOnClickListener {
                doWithPosition {
                    // Selection is updated before itemClick runs, so the callback already sees the
                    // new selectedIndex.
                    selectedIndex = it
                    itemClick?.invoke(it)
                }
            }
        }
    }
}
