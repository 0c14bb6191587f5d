/*
 * Shows a bottom sheet with a phone number, one button that closes the sheet and opens the dialer
 * with that number, and one that only closes it.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R

class TelDialog(
    context: Context,
    private val phoneNumber: String
) : BottomSheetDialog(context) {
    private var mBehavior: BottomSheetBehavior<FrameLayout>

    init {
        val view = View.inflate(context, R.layout.dialog_tel, null)
        setContentView(view)
        window?.findViewById<View>(com.velrito.witty.R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)
        val parent = view.parent as FrameLayout
        mBehavior = BottomSheetBehavior.from(parent)
        mBehavior.skipCollapsed = true

        // The sheet is dismissed before the dialer is started.
        findViewById<FrameLayout>(R.id.btn_call)!!.setOnClickListener {
            dismiss()
            call()
        }
        findViewById<FrameLayout>(R.id.btn_dismiss)!!.setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tv_phone)!!.text = phoneNumber
    }

    private fun call() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        context.startActivity(intent)
    }

    override fun onStart() {
        super.onStart()
        // Opens the sheet fully expanded; skipCollapsed set in init keeps it from resting at a
        // collapsed height.
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
