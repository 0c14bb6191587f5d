/*
 * Bottom sheet where the user picks whether to use a discount, with the amount shown as activity
 * formatted by getYuan. init inflates the layout, sets the starting choice from checked, and wires
 * the two text rows to changeRadio. onStart forces the sheet open fully. setOKListener must be
 * called after construction to attach the confirm handler. That handler returns the current choice
 * and the activity value, then dismisses.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.model.wallet.getYuan
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyImageView

class DiscountDialog(context: Context, private val activity: Int, checked: Boolean) : BottomSheetDialog(context) {



    private val mBehavior: BottomSheetBehavior<FrameLayout>
    /**
     * This starts as null, but init's changeRadio call always sets it from checked. The OK handler
     * still treats null as false.
     */
    private var uses: Boolean? = null

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the sheet reopens fully expanded each time it is shown.
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED

    }

    fun setOKListener(callBack: ((uses:Boolean, price:Int)->Unit)? = null):DiscountDialog {
        val siteText = findViewById<WittyButton>(R.id.btn_ok)
        siteText!!.setOnClickListener {
            callBack?.run {
                this.invoke(uses?:false, activity)
            }
            dismiss()
        }
        return this
    }

    /**
     * Does nothing when the choice is unchanged. Otherwise it swaps the two selected flags,
     * enables OK and stores the choice. Because uses starts null, the first call from init always
     * applies.
     */
    private fun changeRadio(uses: Boolean) {
        if (this.uses != uses) {
            if (uses) {
                findViewById<WittyImageView>(R.id.radio_use)!!.isSelected = true
                findViewById<WittyImageView>(R.id.radio_not_use)!!.isSelected = false
            } else if (!uses) {
                findViewById<WittyImageView>(R.id.radio_use)!!.isSelected = false
                findViewById<WittyImageView>(R.id.radio_not_use)!!.isSelected = true
            }
            findViewById<WittyButton>(R.id.btn_ok)!!.isEnabled = true
            this.uses = uses
        }
    }

    init{
        val view = View.inflate(context, R.layout.dialog_discount, null)
        setContentView(view)
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent) // 设置背景透明

        // The inflated view's parent is the sheet's FrameLayout only after setContentView, so this
        // must follow it. skipCollapsed makes a downward drag hide the sheet instead of collapsing
        // it.
        mBehavior = BottomSheetBehavior.from(view.parent as FrameLayout)
        mBehavior.skipCollapsed = true

        changeRadio(checked)

        findViewById<TextView>(R.id.tv_use)!!.setOnClickListener { changeRadio(true) }
        findViewById<TextView>(R.id.tv_not_use)!!.setOnClickListener { changeRadio(false) }


        findViewById<TextView>(R.id.tv_price)!!.also { it.text = "￥" + getYuan(activity) }
    }
}
