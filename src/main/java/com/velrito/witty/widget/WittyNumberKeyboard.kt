/*
 * Inflates a digit keypad layout into this ConstraintLayout and turns taps on ten digit keys and a
 * backspace key into callbacks. The init block inflates the layout, sets full width and content
 * height, then passes each key through keyClick, which adds click forwarding and a press tint.
 * Both listeners are nullable and read at tap time, so they can be assigned after construction.
 * changeShowHide toggles visibility by flipping isShow.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R

class WittyNumberKeyboard(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {
    private var isShow: Boolean = true
    var inputChangeListener: ((num: Int) -> Unit)? = null
    var inputBackspaceListener: ((View) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_witty_number_keyboard, this, true)
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // isShow changes only here and in changeShowHide, so it matches visibility only while
        // callers change it through changeShowHide.
        isShow = (visibility == View.VISIBLE)
        // Each digit key passes its own number, and with no listener set a tap does nothing.
        keyClick(findViewById<TextView>(R.id.tv_num1)) {
            inputChangeListener?.invoke(1)
        }
        keyClick(findViewById<TextView>(R.id.tv_num2)) {
            inputChangeListener?.invoke(2)
        }
        keyClick(findViewById<TextView>(R.id.tv_num3)) {
            inputChangeListener?.invoke(3)
        }
        keyClick(findViewById<TextView>(R.id.tv_num4)) {
            inputChangeListener?.invoke(4)
        }
        keyClick(findViewById<TextView>(R.id.tv_num5)) {
            inputChangeListener?.invoke(5)
        }
        keyClick(findViewById<TextView>(R.id.tv_num6)) {
            inputChangeListener?.invoke(6)
        }
        keyClick(findViewById<TextView>(R.id.tv_num7)) {
            inputChangeListener?.invoke(7)
        }
        keyClick(findViewById<TextView>(R.id.tv_num8)) {
            inputChangeListener?.invoke(8)
        }
        keyClick(findViewById<TextView>(R.id.tv_num9)) {
            inputChangeListener?.invoke(9)
        }
        keyClick(findViewById<TextView>(R.id.tv_num0)) {
            inputChangeListener?.invoke(0)
        }
        // Backspace hands the tapped view to its listener instead of a number.
        keyClick(findViewById<ImageView>(R.id.btn_backspace)) { inputBackspaceListener?.invoke(it) }
    }

    /**
     * Starting visible, one call sets GONE, which frees the keypad's layout space, and a second
     * call restores VISIBLE.
     */
    fun changeShowHide() {
        isShow = !isShow
        if (isShow) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    // Click forwarding plus a translucent foreground highlight while the key is pressed
    private fun keyClick(view: View, listener: (v: View) -> Unit) {
        view.setOnClickListener { v ->
            listener(v)
        }
        // Declared per call, so each key saves and restores only its own foreground.
        var viewForeground: Drawable? = null
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                viewForeground = v.foreground
                v.foreground =
                    ColorDrawable(Color.parseColor("#0D000000"))
            } else if (event.action == MotionEvent.ACTION_UP) {
                v.foreground = viewForeground
            } else if (event.action == MotionEvent.ACTION_CANCEL) {
                v.foreground = viewForeground
            }
            // Returning false leaves the touch unconsumed, so the view's normal click handling
            // still runs the click listener.
            return@setOnTouchListener false
        }
    }
}
