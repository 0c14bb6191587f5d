/*
 * Shows a bottom sheet where the user picks one of two payment methods and confirms with a pay
 * button. The constructor inflates the layout, wires the close button and the two method labels,
 * and marks WeChat as selected. Taps on the labels go through changeRadio, which keeps the two
 * radio images and the payment field in step. Callers chain setTitle and setPayListener, and the
 * pay button passes the current payment to the callback before closing.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyImageView

class PaymentDialog(context: Context) : BottomSheetDialog(context) {

    enum class Payment{
        WECHAT, ALIPAY
    }

    private lateinit var mBehavior : BottomSheetBehavior<FrameLayout>

    /**
     * Current choice. It starts as WECHAT to match the radio state set in init, and it is the
     * value the pay button reports.
     */
    private var payment = Payment.WECHAT

    init {
        val view = View.inflate(context, R.layout.dialog_payment, null)
        this.setContentView(view)
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        // setContentView puts the view inside the sheet's FrameLayout, so its parent is the
        // container that carries the BottomSheetBehavior.
        val parent = view.parent as FrameLayout
        mBehavior = BottomSheetBehavior.from(parent)
        // With skipCollapsed set, hiding from the expanded state goes straight to hidden instead
        // of stopping at the peek height.
        mBehavior.skipCollapsed = true
        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            this.dismiss()
        }

        findViewById<WittyImageView>(R.id.radio_wechat_pay)!!.isSelected = true
        findViewById<WittyImageView>(R.id.radio_ali_pay)!!.isSelected = false
        findViewById<TextView>(R.id.tv_wechat_pay)!!.setOnClickListener {
            changeRadio(Payment.WECHAT)
        }
        findViewById<TextView>(R.id.tv_ali_pay)!!.setOnClickListener {
            changeRadio(Payment.ALIPAY)
        }
    }

    override fun onStart() {
        super.onStart()
        // The sheet opens fully expanded each time the dialog starts, not at the peek height.
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun setTitle(title : String): PaymentDialog{
        findViewById<TextView>(R.id.tv_title)!!.text = title
        return this
    }

    /**
     * Each call replaces the pay button's listener. With a null callback, the button only
     * dismisses.
     */
    fun setPayListener(callBack : ((payment : Payment) -> Unit)? = null): PaymentDialog{
        findViewById<WittyButton>(R.id.btn_pay)!!.setOnClickListener {
            callBack?.invoke(payment)
            this.dismiss()
        }
        return this
    }

    private fun changeRadio(pay : Payment){
        // Tapping the method that is already chosen changes nothing.
        if (payment == pay) return
        when(pay){
            Payment.WECHAT -> {
                findViewById<WittyImageView>(R.id.radio_wechat_pay)!!.isSelected = true
                findViewById<WittyImageView>(R.id.radio_ali_pay)!!.isSelected = false
            }
            Payment.ALIPAY -> {
                findViewById<WittyImageView>(R.id.radio_wechat_pay)!!.isSelected = false
                findViewById<WittyImageView>(R.id.radio_ali_pay)!!.isSelected = true
            }
        }
        payment = pay
    }

}
