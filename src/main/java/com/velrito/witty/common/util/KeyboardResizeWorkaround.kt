package com.velrito.witty.common.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * In a full-screen activity adjustResize does not shrink the content when the soft keyboard opens: this sizes the
 * content view to the visible frame instead.
 */
class KeyboardResizeWorkaround private constructor(activity: Activity) {

    companion object {
        fun assistActivity(activity: Activity) {
            KeyboardResizeWorkaround(activity)
        }
    }

    private val child: View = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)

    private var usableHeightPrevious = 0

    init {
        child.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val frame = Rect()
        child.getWindowVisibleDisplayFrame(frame)
        val usableHeightNow = frame.bottom - frame.top
        if (usableHeightNow != usableHeightPrevious && usableHeightNow > 0) {
            child.layoutParams.height = usableHeightNow
            child.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }
}
