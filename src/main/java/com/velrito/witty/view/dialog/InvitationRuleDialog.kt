/*
 * Bottom sheet that shows the invitation rules layout on a transparent sheet background. It opens
 * fully expanded on each start, and the close icon dismisses it.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R

class InvitationRuleDialog(context: Context) :
    BottomSheetDialog(context) {

    private val mBehavior: BottomSheetBehavior<FrameLayout>

    override fun onStart() {
        super.onStart()
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED

    }

    init{
        val view = View.inflate(context, R.layout.dialog_invitation_rule, null)
        setContentView(view)
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent) // 设置背景透明

        // The parent FrameLayout exists only after setContentView. skipCollapsed makes a downward
        // drag hide the sheet instead of stopping at a collapsed height.
        mBehavior = BottomSheetBehavior.from(view.parent as FrameLayout)
        mBehavior.skipCollapsed = true

        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            dismiss()
        }
    }
}
