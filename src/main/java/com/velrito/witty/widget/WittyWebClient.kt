package com.velrito.witty.widget

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * The page and chrome callbacks WittyWebView passes on. Every callback is a no-op, so subclasses
 * override only the ones they handle; no file chooser is shown unless one is overridden.
 */
open class WittyWebClient {
    open fun onProgressChanged(view: WebView, newProgress: Int) {
    }

    open fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?,
                               fileChooserParams: WebChromeClient.FileChooserParams?): Boolean = false

    open fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    }

    open fun onPageFinished(view: WebView, url: String) {
    }

    open fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
    }
}
