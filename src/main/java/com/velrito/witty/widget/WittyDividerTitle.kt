/*
 * Inflates a title row with a "more" text into this ConstraintLayout and fills it from styled
 * attributes. The setters afterwards look up the same two child TextViews by id on each call.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.visible

class WittyDividerTitle @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr){

    init {
        inflate(context, R.layout.widget_divider_title, this)

        context.obtainStyledAttributes(attrs, R.styleable.WittyDividerTitle, defStyleAttr, 0).also{
            // Attributes are read by index. The title may be null, the more text falls back to
            // "更多", and the more text is shown unless the attribute is false.
            val title = it.getString(2)
            val showMore = it.getBoolean(1, true)
            val moreText = it.getString(0) ?: "更多"
            // Recycled before the views are touched, because only the values copied above are used
            // afterwards.
            it.recycle()

            findViewById<TextView>(R.id.tv_title).text = title
            findViewById<TextView>(R.id.tv_more).text = moreText
            if (!showMore) findViewById<TextView>(R.id.tv_more).gone()
        }
    }

    fun setTitleText(text: String){
        findViewById<TextView>(R.id.tv_title).text = text
    }

    fun setMoreText(text: String){
        findViewById<TextView>(R.id.tv_more).text = text
    }

    fun setMoreClickListener(listener : OnClickListener){
        findViewById<TextView>(R.id.tv_more).setOnClickListener(listener)
    }

    fun showMore(show : Boolean){
        // The more text is toggled through the gone() and visible() extensions, replacing whatever
        // the showMore attribute chose in init.
        if (show) findViewById<TextView>(R.id.tv_more).visible() else findViewById<TextView>(R.id.tv_more).gone()
    }
}
