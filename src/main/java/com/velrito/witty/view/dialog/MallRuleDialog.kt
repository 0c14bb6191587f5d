/*
 * Shows a web page inside a bottom sheet that stays fully expanded. The init block inflates the
 * layout, clears the sheet container's background, takes the container's BottomSheetBehavior and
 * wires the close icon to dismiss. A state callback sends the sheet back to expanded whenever a
 * drag starts. onStart expands it on every show. setContentUrl shows the progress bar until
 * loading finishes or fails, and returns the dialog so calls can be chained.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import kotlinx.android.synthetic.main.dialog_fragment_mall_rule.*

class MallRuleDialog(context: Context) : BottomSheetDialog(context) {

    private lateinit var mBehavior: BottomSheetBehavior<FrameLayout>

    init {

        val view = View.inflate(context, R.layout.dialog_fragment_mall_rule, null)
        setContentView(view)

        // Clearing the container background leaves only the inflated layout's own background
        // visible.
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)

        // setContentView places the view inside the sheet container, and the behavior is read from
        // that parent.
        val parent = view.parent as FrameLayout
        mBehavior = BottomSheetBehavior.from(parent)
        // With skipCollapsed set, hiding the sheet goes straight from expanded to hidden and never
        // stops at collapsed.
        mBehavior.skipCollapsed = true
        iv_close.setOnClickListener {
            dismiss()
        }

        mBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                //是否禁止拖拽
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Setting the state back to expanded as soon as dragging starts keeps the user
                    // from pulling the sheet down.
                    mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        })
    }

    fun setContentUrl(url: String): MallRuleDialog {
        progress_bar.visibility = View.VISIBLE
        // The progress bar is hidden on either outcome, so a failed load does not leave it
        // spinning.
        webview.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress_bar.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                progress_bar.visibility = View.GONE
            }

        }
        webview.loadUrl(url)
        return this
    }

    override fun onStart() {
        super.onStart()
        // The sheet is expanded every time the dialog starts, not only the first time.
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
