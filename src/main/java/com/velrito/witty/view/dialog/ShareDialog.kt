/*
 * Presents a bottom sheet of share targets and reports the chosen target through a callback that
 * the caller sets. The constructor wires each option to report its ShareType and then close the
 * sheet. setShareTypeList and setOnSelectListener both return the dialog, so they can be chained
 * before it is shown.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.common.ext.visible

class ShareDialog(context: Context) : BottomSheetDialog(context) {
    private var mBehavior: BottomSheetBehavior<FrameLayout>

    private var onSelectCallBack: ((ShareType) -> Unit)? = null

    init {
        val view = View.inflate(context, R.layout.dialog_share, null)
        setContentView(view)
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        // The content's parent is the sheet container only after setContentView, so this lookup
        // must come after it. skipCollapsed lets the sheet hide without stopping in the collapsed
        // state.
        mBehavior = BottomSheetBehavior.from(view.parent as FrameLayout)
        mBehavior.skipCollapsed = true
        findViewById<TextView>(R.id.tv_wechat)!!.setOnClickListener {
            onSelectCallBack?.invoke(ShareType.WX_IM)
            dismiss()
        }
        findViewById<TextView>(R.id.tv_wechat_moment)!!.setOnClickListener {
            onSelectCallBack?.invoke(ShareType.WX_TIMELINE)
            dismiss()
        }
        findViewById<TextView>(R.id.tv_download)!!.setOnClickListener {
            onSelectCallBack?.invoke(ShareType.DOWNLOAD)
            dismiss()
        }
        // Cancel closes the sheet without calling the callback.
        findViewById<TextView>(R.id.tv_cancel)!!.setOnClickListener {
            dismiss()
        }
    }

    fun setShareTypeList(typeList: List<ShareType>): ShareDialog {
        // This only makes the listed options visible. Options left out keep the visibility set in
        // the layout, and an empty list changes nothing.
        typeList.forEach {
            when (it) {
                ShareType.WX_IM -> findViewById<TextView>(R.id.tv_wechat)!!.visible()
                ShareType.WX_TIMELINE -> findViewById<TextView>(R.id.tv_wechat_moment)!!.visible()
                ShareType.DOWNLOAD -> findViewById<TextView>(R.id.tv_download)!!.visible()
            }
        }
        return this
    }

    fun setOnSelectListener(listener: (ShareType) -> Unit): ShareDialog {
        onSelectCallBack = listener
        return this
    }

    enum class ShareType {
        WX_IM, WX_TIMELINE, DOWNLOAD
    }

}
