/*
 * Wraps the dialog_coupon layout in an AlertDialog, keeping the views found in init and filling
 * them through setters. The message and listener setters return the dialog so calls can be
 * chained, while setTags and setMoney return nothing. Each listener setter runs its optional
 * callback and then dismisses the dialog.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrito.witty.R
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyTextView

class CouponDialog(
        context: Context,
        cancelable: Boolean = true
) : AlertDialog(context, R.style.CustomDialog) {

    private val tvMessage: TextView
    private val btnCancel: WittyButton
    private val btnConfirm: WittyButton
    private val tvTags: WittyTextView
    private val money: TextView

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_coupon, null)
        tvMessage = dialogView.findViewById(R.id.tv_message)
        btnCancel = dialogView.findViewById(R.id.btn_cancel)
        btnConfirm = dialogView.findViewById(R.id.btn_confirm)
        tvTags = dialogView.findViewById(R.id.tv_tags)
        money = dialogView.findViewById(R.id.tv_money)
        // Until setCancelListener replaces it, the cancel button only dismisses. The confirm
        // button has no click handler until setConfirmListener is called.
        btnCancel.setOnClickListener { dismiss() }

        setView(dialogView)
        setCancelable(cancelable)
    }

    fun setTags(string: String) {
        tvTags.text = string
    }

    fun setMoney(string: String) {
        this.money.text = string
    }

    fun setMessage(message: String): CouponDialog {
        tvMessage.text = message
        return this
    }

    fun setMessage(message: SpannableString): CouponDialog {
        tvMessage.text = message
        // Lets ClickableSpan links in the text respond to taps; the String overload leaves any
        // movement method set here in place.
        tvMessage.movementMethod = LinkMovementMethod.getInstance()
        return this
    }


    fun setCancelListener(text: String, cancel: (() -> Unit)? = null): CouponDialog {
        btnCancel.text = text
        // The callback runs first, and a null callback still dismisses.
        btnCancel.setOnClickListener {
            cancel?.invoke()
            dismiss()
        }
        return this
    }

    fun setConfirmListener(text: String, confirm: (() -> Unit)? = null): CouponDialog {
        btnConfirm.text = text
        btnConfirm.setOnClickListener {
            confirm?.invoke()
            dismiss()
        }
        return this
    }
}
