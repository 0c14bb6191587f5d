/*
 * Shows a fragment dialog with an optional title, message and two optional buttons, set up through
 * its public properties before showing. Each show method returns without showing when all four
 * texts are null, and onViewCreated repeats that check by dismissing at once. A null button text
 * hides that button. A button runs its callback and then dismisses, while tapping the root layout
 * dismisses with no callback.
 */
package com.velrito.witty.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.velrito.witty.R
import com.velrito.witty.view.child.click

class ChildDialog: DialogFragment() {

    /**
     * These are plain properties, not kept in arguments, so an instance the system recreates
     * starts with all of them null and is dismissed in onViewCreated.
     */
    var titleStr: String? = null
    var contentStr: String? = null
    var confirmStr: String? = null
    var cancelStr: String? = null
    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate so the style is set before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_child_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (titleStr == null && confirmStr == null && cancelStr == null && contentStr == null) {
            dismiss()
            return
        }
        requireView().findViewById<TextView>(R.id.message).text = contentStr
        requireView().findViewById<TextView>(R.id.title).text = titleStr
        requireView().findViewById<Button>(R.id.button_cancel).text = cancelStr
        requireView().findViewById<Button>(R.id.button_confirm).text = confirmStr
        if (confirmStr == null) {
            requireView().findViewById<Button>(R.id.button_confirm).visibility = View.GONE
        }
        if (cancelStr == null) {
            requireView().findViewById<Button>(R.id.button_cancel).visibility = View.GONE
        }

        requireView().findViewById<Button>(R.id.button_confirm).click {
            onConfirm?.invoke()
            dismiss()
        }
        requireView().findViewById<Button>(R.id.button_cancel).click {
            onCancel?.invoke()
            dismiss()
        }
        requireView().findViewById<ConstraintLayout>(R.id.root).setOnClickListener { dismiss() }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (titleStr == null && confirmStr == null && cancelStr == null && contentStr == null) {
            return
        }
        super.show(manager, tag)
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        if (titleStr == null && confirmStr == null && cancelStr == null && contentStr == null) {
            // Returns -1 instead of a back stack id, and the transaction is not committed here.
            return -1
        }
        return super.show(transaction, tag)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        if (titleStr == null && confirmStr == null && cancelStr == null && contentStr == null) {
            return
        }
        super.showNow(manager, tag)
    }
}
