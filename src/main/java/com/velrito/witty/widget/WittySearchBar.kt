/*
 * Wraps an inflated search layout as one view whose hint, filter icon visibility and background
 * color come from XML attributes. It forwards text input to two optional callbacks. Every edit
 * reports the full current text through onTextChangeCallback. The keyboard search action reports
 * it through onClickSearchCallback. Both callbacks are read when events fire, so they can be
 * assigned at any time after construction.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.hideKeyboard
import kotlinx.android.synthetic.main.widget_search_bar.view.*

class WittySearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {



    var onTextChangeCallback: ((String) -> Unit)? = null
    var onClickSearchCallback: ((String) -> Unit)? = null

    init {
        inflate(context, R.layout.widget_search_bar, this)
        // The attributes are read before the typed array is recycled; the filter icon stays
        // visible when show_filter is absent.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WittySearchBar, defStyleAttr, 0)

        val hint = typedArray.getString(R.styleable.WittySearchBar_hint)
        val showFilter = typedArray.getBoolean(R.styleable.WittySearchBar_show_filter, true)
        val bgColor = typedArray.getColor(R.styleable.WittySearchBar_bg_color, Color.parseColor("#33AEAEBC"))
        typedArray.recycle()

        edit.hint = hint
        if (!showFilter) iv_filter.gone()

        edit.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                onTextChangeCallback?.invoke(p0.toString())

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        // Every editor action hides the keyboard, but only IME_ACTION_SEARCH triggers the search
        // callback; returning false leaves the action unconsumed, so the editor's default handling
        // still runs.
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onClickSearchCallback?.invoke(edit.text.toString())
            }
            edit.hideKeyboard()
            return@setOnEditorActionListener false
        }

        wiy_layout.setBackgroundColor(bgColor)

    }

    fun setFilterClickListener(listener: OnClickListener) {
        iv_filter.setOnClickListener(listener)
    }

    fun setHintText(text: String) {
        edit.hint = text
    }



}
