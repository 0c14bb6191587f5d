/*
 * Holds one web page request: an action code from Type, its sender, link data and an optional
 * callback name, which startCallback runs inside the given WebView.
 */
package com.velrito.witty.widget

import android.webkit.WebView
import com.google.gson.JsonElement
import com.velrito.witty.common.util.DispatchQueue

class JSAction {
    object Type {
        const val INVALID = 1
        const val QUIT = 2
        const val LINK = 3
        const val API = 4
        const val SHARE = 5
        const val COPY = 6
        const val PAY = 7
        const val NAVI = 8
        const val POST = 9
    }

    var action = Type.INVALID
    var sender = ""
    var callback: String? = null
    var link: String? = null
    var content: String? = null
    var linkPar: JsonElement? = null

    fun startCallback(obj: String, webView: WebView) {
        callback?.let {
            // With no callback this does nothing; for callback "done" and obj "1" the script is
            // done(1), so obj must already be JavaScript text.
            val tempCallback = "$it($obj)"
            DispatchQueue.main.post {
                webView.evaluateJavascript(tempCallback, null)
            }
        }
    }
}
