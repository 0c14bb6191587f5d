/*
 * Puts a single gray divider row into a vlayout list, with its placement taken from the
 * LayoutHelper passed in, and binds no data to it.
 */
package com.velrito.witty.view.common

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseDelegateAdapter

class DividerAdapter(private val layoutHelper: LayoutHelper) : BaseDelegateAdapter<String, DividerAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_divider_gray))
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    override fun getItemCount(): Int {
        // The count is fixed at 1 and replaces the base adapter's count, so the divider shows
        // whatever items the base holds.
        return 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}
}
