/*
 * Number pad view that inflates its key layout into itself. Each digit key reports its digit
 * through inputChangeListener, and the backspace key passes its own view to
 * inputBackspaceListener. keyClick gives every key a touch listener that swaps in a pressed
 * overlay plus a click listener that runs the key action. changeShowHide switches between VISIBLE
 * and GONE using its own flag, which init seeds from the inflated visibility.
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
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R

class WittyNumberKeyboardChild(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {
    //数字键盘子键盘的按键监听
    var inputChangeListener: ((Int) -> Unit)? = null

    //数字键盘子键盘的退格键监听
    var inputBackspaceListener: ((View) -> Unit)? = null

    //是否显示键盘
    private var isShow = true

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_witty_number_keyboard_child, this, true)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // INVISIBLE also counts as hidden here, so the first toggle from INVISIBLE makes the view
        // VISIBLE.
        isShow = visibility == View.VISIBLE

        keyClick(findViewById(R.id.tv_num1)) {
            inputChangeListener?.invoke(1)
        }
        keyClick(findViewById(R.id.tv_num2)) {
            inputChangeListener?.invoke(2)
        }
        keyClick(findViewById(R.id.tv_num3)) {
            inputChangeListener?.invoke(3)
        }
        keyClick(findViewById(R.id.tv_num4)) {
            inputChangeListener?.invoke(4)
        }
        keyClick(findViewById(R.id.tv_num5)) {
            inputChangeListener?.invoke(5)
        }
        keyClick(findViewById(R.id.tv_num6)) {
            inputChangeListener?.invoke(6)
        }
        keyClick(findViewById(R.id.tv_num7)) {
            inputChangeListener?.invoke(7)
        }
        keyClick(findViewById(R.id.tv_num8)) {
            inputChangeListener?.invoke(8)
        }
        keyClick(findViewById(R.id.tv_num9)) {
            inputChangeListener?.invoke(9)
        }
        keyClick(findViewById(R.id.tv_num0)) {
            inputChangeListener?.invoke(0)
        }
        keyClick(findViewById(R.id.btn_backspace)) {
            inputBackspaceListener?.invoke(it)
        }
    }

    /**
     * Flips the flag rather than reading visibility, so a visibility set elsewhere is not seen by
     * the next toggle.
     */
    fun changeShowHide() {
        isShow = !isShow
        visibility = if (isShow) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    //按钮点击事件和触摸事件
    private fun keyClick(view: View, listener: (View) -> Unit) {
        // Each key gets its own captured slot holding the foreground saved on press, so up or
        // cancel restores that key's own foreground.
        var viewForeground: Drawable? = null
        view.setOnClickListener {
            listener.invoke(it)
        }
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                viewForeground = v.foreground
                v.foreground = ColorDrawable(Color.parseColor("#0D000000"))
            } else if (event.action == MotionEvent.ACTION_UP) {
                v.foreground = viewForeground
            } else if (event.action == MotionEvent.ACTION_CANCEL) {
                // Cancel restores too, so the overlay does not stay when a parent takes over the
                // gesture.
                v.foreground = viewForeground
            }
            // Returning false lets the view's own touch handling run, which is what still produces
            // the click above.
            return@setOnTouchListener false
        }
    }
}
