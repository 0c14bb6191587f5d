/*
 * Shows one titled divider row for each String item in a vlayout list, with its placement taken
 * from the LayoutHelper passed in. Unlike DividerAdapter, it leaves the item count to the base
 * adapter.
 */
package com.velrito.witty.view.common

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseDelegateAdapter

class DividerTitleAdapter(private val layoutHelper: LayoutHelper) : BaseDelegateAdapter<String, DividerTitleAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        fun bind(title: String) {
            tvTitle.text = title
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_divider_title))
    }

    /**
     * The string at this position becomes the text of tv_title.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }
}
