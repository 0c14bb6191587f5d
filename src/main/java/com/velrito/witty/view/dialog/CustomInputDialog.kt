/*
 * Shows a single-field input AlertDialog from dialog_custom_input. A text watcher set up in init
 * keeps the OK button enabled only while the trimmed text is non-empty, and setOkListener passes
 * that trimmed text to its callback before dismissing.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.text.Editable
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrito.witty.R
import com.velrito.witty.common.impl.SimpleTextWatcher
import com.velrito.witty.widget.WittyButton

/**
 *描述: 输入弹窗
 */
class CustomInputDialog(context: Context, cancelable: Boolean = true) : AlertDialog(context, R.style.CustomDialog) {

    private val title: TextView
    private val edit: EditText
    private val btnOk: WittyButton

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_input, null)
        title = view.findViewById(R.id.tv_title)
        edit = view.findViewById(R.id.edit)
        btnOk = view.findViewById(R.id.btn_ok)

        setView(view)
        setCancelable(cancelable)

        edit.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty: "  " disables the button, while " ab "
                // enables it.
                btnOk.isEnabled = s.toString().trim().isNotEmpty()
            }
        })
    }

    fun setTitle(text: String): CustomInputDialog {
        this.title.text = text
        return this
    }

    fun setHint(text: String): CustomInputDialog {
        this.edit.hint = text
        return this
    }

    fun setContent(text: String): CustomInputDialog {
        // setText triggers the watcher, so prefilled content also decides whether OK starts
        // enabled.
        this.edit.setText(text)
        return this
    }

    fun setOkListener(text: String, callBack: ((String) -> Unit)? = null): CustomInputDialog {
        btnOk.text = text
        btnOk.setOnClickListener {
            // The callback gets " ab " as "ab". Without setOkListener, the button has no click
            // handler.
            callBack?.invoke(edit.text.toString().trim())
            dismiss()
        }
        return this
    }
}
