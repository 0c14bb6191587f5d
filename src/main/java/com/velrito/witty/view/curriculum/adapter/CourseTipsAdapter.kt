/*
 * Shows plain strings as tip rows in one section of a vlayout DelegateAdapter, one
 * item_course_tips row per string. The caller supplies the layout helper, and onCreateLayoutHelper
 * hands it back unchanged, so the caller decides how the section is arranged. Each holder looks up
 * its TextView once and then only swaps the text when a position is bound.
 */
package com.velrito.witty.view.curriculum.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseDelegateAdapter

class CourseTipsAdapter(private val layoutHelper: LayoutHelper) :
    BaseDelegateAdapter<String, CourseTipsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_course_tips))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvText = itemView.findViewById<TextView>(R.id.tv_text)

        fun bind(text: String) {
            tvText.text = text
        }
    }
}
