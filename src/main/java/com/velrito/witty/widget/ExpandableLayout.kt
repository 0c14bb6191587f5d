package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A section that is shown or hidden as a whole; it starts collapsed.
 */
class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var isExpanded = false
        private set

    init {
        visibility = GONE
    }

    fun expand() {
        isExpanded = true
        visibility = VISIBLE
    }

    fun collapse() {
        isExpanded = false
        visibility = GONE
    }

    fun toggle() = if (isExpanded) collapse() else expand()
}
