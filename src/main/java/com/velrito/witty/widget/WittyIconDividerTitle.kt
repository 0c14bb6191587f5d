/*
 * Builds a title row with an optional icon and a "more" label, inflated from a layout into this
 * ConstraintLayout. Attributes set the initial title, icon, label and visibility, and the setters
 * change them later by looking each child up again with findViewById.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.visible

class WittyIconDividerTitle : ConstraintLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        View.inflate(context, R.layout.widget_icon_divider_title, this)

        val a =
            context.obtainStyledAttributes(attrs, R.styleable.WittyIconDividerTitle, defStyle, 0)
        // These three are read by raw index into the WittyIconDividerTitle styleable, so they
        // depend on the order of its entries; without its attribute the more label is shown by
        // default.
        val title = a.getString(3)
        val icon = a.getDrawable(0)
        val showMore = a.getBoolean(2, true)
        val moreLabel = a.getString(R.styleable.WittyIconDividerTitle_idt_more_text) ?: "更多"
        a.recycle()

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = title
        // The icon view is made visible only when a drawable is given; otherwise it keeps the
        // visibility from the layout.
        icon?.let {
            val iconView =  findViewById<ImageView>(R.id.icon)
            iconView.setImageDrawable(it)
            iconView.visible()
        }

        val tvMore = findViewById<TextView>(R.id.tv_more)
        tvMore.text = moreLabel
        if (!showMore) {
            tvMore.gone()
        }
    }

    fun setTitleText(text: String) {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = text
    }

    fun setMoreText(text: String){
        val tvMore = findViewById<TextView>(R.id.tv_more)
        tvMore.text = text
    }

    fun setMoreClickListener(listener: OnClickListener) {
       findViewById<TextView>(R.id.tv_more).setOnClickListener(listener)
    }

    fun showMore(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.tv_more).visible()
        } else {
            findViewById<TextView>(R.id.tv_more).gone()

        }
    }
}
