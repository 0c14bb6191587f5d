/*
 * Shows a web page in a bottom sheet that is kept expanded. The constructor inflates the layout,
 * clears the sheet container's background, wires the close button, and adds a callback that sets
 * the state back to expanded whenever a drag begins. setContentUrl shows a progress bar and
 * installs a WebViewClient that hides the bar once loading finishes or reports an error. It then
 * loads the URL.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.witty.R
import com.velrito.witty.widget.WittyWebView

class RichTextDialog(context: Context) : BottomSheetDialog(context) {

    private lateinit var mBehavior : BottomSheetBehavior<FrameLayout>

    init {
        val view = View.inflate(context, R.layout.dialog_rich_text, null)
        this.setContentView(view)
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        val parent = view.parent as FrameLayout
        mBehavior = BottomSheetBehavior.from(parent)
        mBehavior.skipCollapsed = true
        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            this.dismiss()
        }
        // The callback answers the start of a drag by setting the state back to expanded, so
        // dragging is not meant to move or close the sheet.
        mBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING){
                    mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            // Slide offsets are not used.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // The sheet is expanded on every start, in line with the drag handling above.
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The bar is made visible before loading, so it covers the time until onPageFinished or
     * onReceivedError hides it. Each call installs a new WebViewClient in place of the previous
     * one.
     */
    fun setContentUrl(url : String): RichTextDialog{
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        progressBar.visibility = View.VISIBLE
        findViewById<WittyWebView>(R.id.webview)!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
                progressBar.visibility = View.GONE
            }
            override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
            ) {
                // Errors also hide the bar, so a failed load does not leave it showing.
                super.onReceivedError(view, request, error)
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
                progressBar.visibility = View.GONE
            }
        }
        findViewById<WittyWebView>(R.id.webview)!!.loadUrl(url)
        return this
    }

}
