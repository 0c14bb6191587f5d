/*
 * Supplies the placeholder row for a vlayout delegate list, laid out by the LayoutHelper passed
 * in. Each item is a Type, and binding picks the image, text and refresh-button visibility from
 * it. The button calls the optional clickRefresh callback.
 */
package com.velrito.witty.view.common

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.visible
import com.velrito.witty.net.hasNetwork
import com.velrito.witty.view.base.BaseDelegateAdapter
import com.velrito.witty.widget.WittyButton

class EmptyAdapter(
    private val layoutHelper: LayoutHelper,
    val clickRefresh: (() -> Unit)? = null
) :
    BaseDelegateAdapter<EmptyAdapter.Type, EmptyAdapter.ViewHolder>() {
    enum class Type {
        EMPTY_DATA,
        ERROR_DATA
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_empyt_view))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val logo = itemView.findViewById<ImageView>(R.id.logo)
        private val tvText = itemView.findViewById<TextView>(R.id.tv_text)
        private val btnRefresh = itemView.findViewById<WittyButton>(R.id.btn_refresh)

        /**
         * The listener is set once per holder. With a null clickRefresh the button still receives
         * clicks but does nothing.
         */
        init {
            btnRefresh.setOnClickListener {
                clickRefresh?.invoke()
            }
        }

        fun bind(type: Type) {
            // The error look needs both ERROR_DATA and no network. ERROR_DATA while hasNetwork is
            // true falls to the else branch, so it shows the empty image with the refresh button
            // gone.
            if (type == Type.ERROR_DATA && !hasNetwork) {
                logo.setImageResource(R.mipmap.ic_error_data)
                tvText.text = "网络竟然奔溃了\n“试一试刷新页面~”"
                btnRefresh.visible()
            } else {
                logo.setImageResource(R.mipmap.ic_empty_data)
                tvText.text = "这里空空如也，快去购课吧"
                btnRefresh.gone()
            }
        }
    }
}
