package com.velrito.witty.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text that shows at most SHRINK_LINES lines until tapped; a tap expands it to all its lines and
 * another tap shrinks it again. The listener hears each change, so a list can keep the state per
 * item.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        const val STATE_SHRINK = 0
        const val STATE_EXPAND = 1
        private const val SHRINK_LINES = 3
    }

    interface OnExpandListener {
        fun onExpand(view: ExpandableTextView)

        fun onShrink(view: ExpandableTextView)
    }

    private var expandListener: OnExpandListener? = null
    private var state = STATE_SHRINK

    init {
        ellipsize = TextUtils.TruncateAt.END
        maxLines = SHRINK_LINES
        setOnClickListener {
            applyState(if (state == STATE_EXPAND) STATE_SHRINK else STATE_EXPAND)
            if (state == STATE_EXPAND) expandListener?.onExpand(this) else expandListener?.onShrink(this)
        }
    }

    fun setExpandListener(listener: OnExpandListener?) {
        expandListener = listener
    }

    /**
     * Shows text in the given state (STATE_SHRINK or STATE_EXPAND) for a row that a list binds
     * again; width is the row's text width, 0 before its first measure.
     */
    fun updateForRecyclerView(text: CharSequence?, width: Int, state: Int) {
        applyState(state)
        setText(text)
    }

    private fun applyState(newState: Int) {
        state = newState
        maxLines = if (newState == STATE_EXPAND) Int.MAX_VALUE else SHRINK_LINES
    }
}
