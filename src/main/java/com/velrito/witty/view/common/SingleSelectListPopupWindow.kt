/*
 * Shows a popup that lists strings in a grid of spanCount columns and lets the user pick one. The
 * constructor fills an inner adapter with arrayList and marks default as checked. It then inflates
 * the layout, makes the window focusable so the back key reaches the content view, and sets the
 * background. Tapping a row stores its string in check and rebinds every row so that only matching
 * strings get the selected style. It then passes the string and its position to the constructor's
 * listener and dismisses the window.
 */
package com.velrito.witty.view.common

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.view.base.BaseAdapter

class SingleSelectListPopupWindow(context: Context?, private val spanCount: Int = 2, private val arrayList: ArrayList<String>
, private val default: String? = null
,private val selectChangedListener: ((String, Int) -> Unit)? = null) : PopupWindow(context){

    init {
        // The adapter's callback forwards to the outer listener and then closes the popup, so
        // every pick closes it.
        val selectAdapter = Adapter { string, i ->
            selectChangedListener?.invoke(string, i)
            this@SingleSelectListPopupWindow.dismiss()
        }.apply {
            this.addAll(arrayList)
            default?.let {
                // If default matches no item, no row is highlighted.
                this.check = default
            }
        }
        this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_single_select_list, null)
        // Measuring with zero specs (unspecified) sets the content view's measured size before the
        // window is shown.
        this.contentView.measure(0, 0)
        //设置弹出窗体可获取焦点
        this.contentView.isFocusable = true
        this.contentView.isFocusableInTouchMode = true
        this.isFocusable = true
        this.isOutsideTouchable = false
        //返回键关闭弹窗
        this.contentView.setOnKeyListener { _, i, _ ->
            if (i == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            } else {
                false
            }
        }
        // context must be non-null here; a null context throws at this line.
        this.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.mipmap.ic_popup_bottom_bg))

        with(contentView.findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = GridLayoutManager(context, spanCount)
            // With no item animator, the full rebind after a pick redraws rows without change
            // animations.
            itemAnimator = null
            adapter = selectAdapter
        }
    }

    inner class Adapter(val selectChangedListener : ((String, Int) -> Unit)? = null) : BaseAdapter<String, RecyclerView.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_popup_single_select))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).bind(getItem(position))
        }

        /**
         * Rows are matched by string equality, so if "A" appears twice in the list, both rows are
         * highlighted when either is picked.
         */
        var check : String = ""

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val content = itemView.findViewById<TextView>(R.id.tvContent)
            fun bind(string: String) {
                content.text = string
                if(check == string){
                    content.setBackgroundResource(R.drawable.shape_item_single_selected)
                    content.setTextColor(Color.WHITE)
                }else{
                    content.setBackgroundResource(R.drawable.shape_item_single_select)
                    content.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorTitle))
                }
            }

            init {
                itemView.setOnClickListener {
                    doWithPosition {
                        check = getItem(it)
                        // Rebinding every row clears the highlight on the earlier pick and sets it
                        // on the new one.
                        notifyDataSetChanged()
                        // The listener gets the adapter position, so tapping the third item passes
                        // 2.
                        selectChangedListener?.invoke(getItem(it), it)
                    }
                }
            }
        }
    }

}
