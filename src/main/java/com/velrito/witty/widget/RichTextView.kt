/*
 * Whenever the text changes, replaces every URLSpan in the shown text with a ClickableSpan. A tel:
 * or mailto: link opens through a system ACTION_VIEW intent, and any other link is passed to
 * WebViewActivity.launch. A text watcher triggers the rewrite, wrap copies the text and swaps its
 * spans, and clickUrl sends the intent.
 */
package com.velrito.witty.widget

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Browser
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.velrito.witty.common.impl.SimpleTextWatcher
import com.velrito.witty.view.common.WebViewActivity

class RichTextView @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        setLinkTextColor(Color.parseColor("#AAFFFD"))
        addTextChangedListener(object : SimpleTextWatcher() {
            private var before: CharSequence? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                before = s
            }

            override fun afterTextChanged(s: Editable?) {
                // Setting text inside the watcher fires the watcher again. The wrapped text has
                // the same characters as before, so this comparison ends the second pass instead
                // of looping.
                if (s.toString() != before.toString()) {
                    text = wrap(text)
                }
            }
        })
    }

    private fun wrap(text: CharSequence?): CharSequence? {
        if (text != null) {
            // The rewrite works on a copy that keeps the original spans, and null text stays null.
            val spanBuilder = SpannableStringBuilder(text)
            val spans = spanBuilder.getSpans(0, text.length, URLSpan::class.java)
            for (span in spans) {
                replaceClickableSpan(spanBuilder, span)
            }
            return spanBuilder
        }

        return null
    }

    private fun replaceClickableSpan(builder: SpannableStringBuilder, urlSpan: URLSpan) {
        val start = builder.getSpanStart(urlSpan)
        val end = builder.getSpanEnd(urlSpan)
        val flags = builder.getSpanFlags(urlSpan)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The URLSpan is captured here, so its URL is still read at click time even though
                // the span has been removed from the text.
                val url = urlSpan.url
                if (url.startsWith("tel:")) {
                    clickUrl(url)
                } else if (url.startsWith("mailto:")) {
                    clickUrl(url)
                } else {
                    WebViewActivity.launch(context, url)
                }
            }
        }
        // The click span covers exactly the URLSpan's range and reuses its flags. The URLSpan
        // itself is removed so that only the click span handles taps.
        builder.removeSpan(urlSpan)
        builder.setSpan(clickableSpan, start, end, flags)
    }

    private fun clickUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
        // If no activity can handle the URI, the click only logs a warning and nothing opens.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("URLSpan", "Activity was not found for intent, $intent")
        }
    }
}
