/*
 * Builds a confirm/cancel AlertDialog from dialog_custom, whose setters fill a view and also make
 * it VISIBLE. The listener setters hand the dialog itself to the callback and dismiss afterwards
 * unless autoDismiss is false, in which case the callback must close it. show() sets the window
 * size only after the base class has shown it.
 */
package com.velrito.witty.view.dialog

import android.app.Dialog
import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrito.witty.R
import com.velrito.witty.common.ext.screenWidth

class CustomDialog(
        context: Context,
        cancelAble: Boolean = true
) : AlertDialog(context, R.style.CustomDialog) {

    private val title: TextView
    private val message: TextView
    private val btnConfirm: TextView
    private val btnCancel: TextView

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null)
        // The title and message ids come from com.velrito.push.R, not this app's R, so dialog_custom
        // has to use those ids.
        title = dialogView.findViewById(com.velrito.push.R.id.title)
        message = dialogView.findViewById(com.velrito.push.R.id.message)
        btnConfirm = dialogView.findViewById(R.id.btn_confirm)
        btnCancel = dialogView.findViewById(R.id.btn_cancel)
        // Default handler, so the cancel button closes the dialog even if setCancelListener is
        // never called.
        btnCancel.setOnClickListener { dismiss() }

        setView(dialogView)
        setCancelable(cancelAble)
    }

    fun setTitle(title: String): CustomDialog {
        this.title.text = title
        this.title.visibility = View.VISIBLE
        return this
    }

    /**
     * Gravity defaults to centred text; a start-aligned message needs Gravity.START passed in.
     */
    fun setMessage(message: String, gravity: Int = Gravity.CENTER): CustomDialog {
        this.message.text = message
        this.message.gravity = gravity
        this.message.visibility = View.VISIBLE
        return this
    }

    fun setMessage(message: SpannableString, gravity: Int = Gravity.CENTER): CustomDialog {
        this.message.text = message
        this.message.gravity = gravity
        this.message.visibility = View.VISIBLE
        this.message.movementMethod = LinkMovementMethod.getInstance()
        return this
    }


    fun setConfirmListener(text: String, autoDismiss: Boolean = true, confirm: ((Dialog) -> Unit)? = null): CustomDialog {
        btnConfirm.text = text
        btnConfirm.visibility = View.VISIBLE
        btnConfirm.setOnClickListener {
            // Inside this lambda, this is the CustomDialog, so the callback can dismiss it itself
            // when autoDismiss is false.
            confirm?.invoke(this)
            if (autoDismiss) {
                dismiss()
            }
        }
        return this
    }

    /**
     * Same rules as setConfirmListener: the callback gets the dialog, and dismissal follows unless
     * autoDismiss is false.
     */
    fun setCancelListener(text: String, autoDismiss: Boolean = true, cancel: ((Dialog) -> Unit)? = null): CustomDialog {
        btnCancel.text = text
        btnCancel.visibility = View.VISIBLE
        btnCancel.setOnClickListener {
            cancel?.invoke(this)
            if (autoDismiss) {
                dismiss()
            }
        }
        return this
    }

    override fun show() {
        super.show()
        window?.let {
            val attributes = it.attributes
            // Width is 80% of screenWidth, truncated by toInt, so a screenWidth of 1080 gives 864;
            // the height follows the content.
            attributes.width = (screenWidth * 0.8f).toInt()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Assigning the attributes back is what makes the window apply the changed width and
            // height.
            it.attributes = attributes
        }
    }
}
