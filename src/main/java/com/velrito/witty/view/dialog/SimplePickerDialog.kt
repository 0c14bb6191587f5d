/*
 * Shows a list of text actions in a bottom sheet, with an optional cancel row, and reports choices
 * as indexes into the actions array. A tapped row passes its position to the callback and then
 * dismisses the sheet. The overridden dismiss then reports -1, so tapping the second action
 * delivers 1 followed by -1, while cancel delivers only -1.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseAdapter

class SimplePickerDialog(
    context: Context,
    actions: Array<String>,
    showCancel: Boolean = true,
    val callback: ((Int) -> Unit)? = null
) : BottomSheetDialog(context) {
    /**
     * This is declared before the init block, so it already exists when init attaches it and fills
     * it.
     */
    private val adapter = ActionAdapter {
        callback?.invoke(it)
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_simple_picker)

        // The divider is shown and hidden together with the cancel row.
        if (showCancel) {
            findViewById<View>(R.id.divider)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.cancel)!!.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.divider)!!.visibility = View.GONE
            findViewById<TextView>(R.id.cancel)!!.visibility = View.GONE
        }
        findViewById<TextView>(R.id.cancel)!!.setOnClickListener {
            dismiss()
        }

        findViewById<RecyclerView>(R.id.item_list)!!.apply {
            layoutManager = LinearLayoutManager(context)
        }.adapter = adapter

        // Items are added in array order, so a row's position equals its index in actions.
        adapter.addAll(actions.toList())
    }

    override fun dismiss() {
        super.dismiss()
        // This runs after every dismiss, including the one that follows a selection.
        callback?.invoke(-1)
    }

    class ActionAdapter(
        val itemClick: ((Int) -> Unit)? = null
    ) : BaseAdapter<String, ActionAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_picker_action))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val action = itemView.findViewById<TextView>(R.id.tv_action)

            init {
                itemView.setOnClickListener {
                    doWithPosition {
                        itemClick?.invoke(it)
                    }
                }
            }

            fun bind(item: String) {
                action.text = item
            }
        }
    }
}
