/*
 * Shows a list of strings as rows with an upload action and a read action, passing the row's
 * string to whichever optional callback the caller supplied. The view holder attaches both click
 * listeners once, when it is created. Each click looks up the item by the position that
 * doWithPosition supplies at that moment, rather than keeping the item from an earlier bind.
 */
package com.velrito.witty.view.me.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseAdapter

class CertTextAdapter(
    private val uploadListener: ((item: String) -> Unit)? = null,
    private val readListener: ((item: String) -> Unit)? = null
) : BaseAdapter<String, RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CertTextViewHolder(inflate(parent, R.layout.item_cert_text))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CertTextViewHolder).bind(getItem(position))
    }

    inner class CertTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val upload: TextView = itemView.findViewById(R.id.tv_upload)
        val read: TextView = itemView.findViewById(R.id.tv_read)

        init {
            // A null listener turns the click into a no-op. The row is still resolved through
            // doWithPosition first.
            upload.setOnClickListener { doWithPosition { uploadListener?.invoke(getItem(it)) } }
            read.setOnClickListener { doWithPosition { readListener?.invoke(getItem(it)) } }
        }

        fun bind(string: String) {

        }
    }
}
