/*
 * Lists child accounts with a radio mark on the selected one and a delete button on each row. The
 * selection lives in selectChild, which starts from familyManager.currentChild and refreshes the
 * rows it leaves and enters whenever it changes. A row click moves the selection and reports the
 * new and previous positions through switch. A delete click only hands the row's child to delete
 * and leaves the list unchanged.
 */
package com.velrito.witty.view.me.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.toAge
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.widget.WittyButton

import java.util.Date

import kotlin.properties.Delegates

/**
 * 描述：孩子切换列表Adapter
 */
class SwitchChildAdapter(
    val switch: (position: Int, oldPosition: Int) -> Unit,
    val delete: (child: AccountModel) -> Unit
) : BaseAdapter<AccountModel, SwitchChildAdapter.ViewHolder>() {

    /**
     * Because the observer itself refreshes the old and new rows, callers can assign this
     * directly. A null value, or one not found in the list (index -1), gets no refresh.
     */
    var selectChild: AccountModel? by Delegates.observable(familyManager.currentChild) { _, old, new ->
        if (old != new) {
            val oldIndex = if (old == null) -1 else indexOf(old)
            val newIndex = if (new == null) -1 else indexOf(new)
            if (oldIndex >= 0) {
                notifyItemChanged(oldIndex)
            }
            if (newIndex >= 0) {
                notifyItemChanged(newIndex)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(inflate(parent, R.layout.item_switch_child))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ShapeableImageView = itemView.findViewById(R.id.iv_avatar)
        private val name: TextView = itemView.findViewById(R.id.tv_nickname)
        private val radio: ImageView = itemView.findViewById(R.id.iv_radio)
        private val sex: TextView = itemView.findViewById(R.id.tv_sex)
        private val delete: WittyButton = itemView.findViewById(R.id.btn_delete)

        init {
            itemView.setOnClickListener {
                // The previous index is matched by id rather than by equality, and is -1 when
                // nothing is selected. Clicking the row that is already selected does nothing.
                doWithPosition { position ->
                    val oldIndex = if (selectChild == null) -1 else items.indexOfFirst { it.id == selectChild!!.id }
                    if (oldIndex != position) {
                        selectChild = getItem(position)
                        if (oldIndex >= 0) {
                            notifyItemChanged(oldIndex)
                        }
                        notifyItemChanged(position)
                        // The callback gets the clicked position and the previous index, which is
                        // -1 if no child was selected before.
                        switch(position, oldIndex)
                    }
                }
            }
            delete.setOnClickListener {
                // Only the callback runs here; removing the item from the list is up to the
                // receiver.
                doWithPosition { position ->
                    this@SwitchChildAdapter.delete(getItem(position))
                }
            }
        }

        fun bind(child: AccountModel) {
            avatar.loadImageForAvatar(child.childInfo?.avatar)
            // Comparing ids keeps the radio marked even when the selected child is a different
            // object with the same id.
            if (child.id == selectChild?.id) {
                radio.setImageResource(R.drawable.svg_radio_selected)
            } else {
                radio.setImageResource(R.drawable.svg_radio_select)
            }
            // A missing birthday falls back to Date(0), the start of the epoch, before toAge is
            // applied.
            val age = "${Date(child.childInfo?.birthday ?: 0L).toAge()}岁"
            name.text = "${child.childInfo?.name} $age"
            // Gender 0 gets the first label; any other value, including null, gets the second.
            sex.text = when (child.childInfo?.gender) {
                0 -> "男宝"
                else -> "女宝"
            }
        }
    }
}
