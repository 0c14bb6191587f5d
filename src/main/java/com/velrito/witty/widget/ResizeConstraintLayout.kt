/*
 * Reports the soft keyboard showing or hiding by watching this layout's height. A shrink or growth
 * larger than a quarter of the screen height is passed to the single registered callback together
 * with the height difference.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class ResizeConstraintLayout @JvmOverloads constructor(context: Context,
                                                       attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private val minKeyboardHeight = (resources.displayMetrics.heightPixels * 0.25).toInt()

    private var listenKeyboardEvent: ((showKeyboard: Boolean, keyboardHeight: Int) -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Skips the first layout, where oldh is 0. With a 2000-pixel screen the threshold is 500,
        // so a drop from 1800 to 1100 reports (true, 700).
        if (h == 0 || oldh == 0) return

        if (oldh - h > minKeyboardHeight) { //显示键盘
            listenKeyboardEvent?.invoke(true, oldh - h)
        } else if (h - oldh > minKeyboardHeight) { //隐藏键盘
            listenKeyboardEvent?.invoke(false, h - oldh)
        }
    }

    /**
     * Each call replaces the earlier callback.
     */
    fun listenKeyboardEvent(listen: (showKeyboard: Boolean, keyboardHeight: Int) -> Unit) {
        listenKeyboardEvent = listen
    }

}
