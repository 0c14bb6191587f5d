/*
 * Keyboard and input helpers for EditText. They show or hide the soft keyboard, restrict typing to
 * a set of characters, and read the length limit set by an InputFilter.
 */
package com.velrito.witty.common.ext

import android.app.Service
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import java.util.Locale

/**
 * 显示软键盘
 */
fun EditText.showKeyboard() {
    // The safe cast leaves the manager null on failure; focus is still requested and the keyboard
    // call is skipped.
    val inputMethodManager = context.getSystemService(Service.INPUT_METHOD_SERVICE) as? InputMethodManager
    requestFocus()
    inputMethodManager?.showSoftInput(this, 0)
}

/**
 * 隐藏软键盘
 */
fun EditText.hideKeyboard(): Boolean {
    try {
        val inputMethodManager = context.getSystemService(Service.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Focus is cleared before hiding; false means no manager, a refused hide or a caught
        // RuntimeException.
        clearFocus()
        return inputMethodManager?.hideSoftInputFromWindow(windowToken, 0) ?: false
    } catch (e: RuntimeException) {
        return false
    }
}

/**
 * 设置数字键盘并自定过滤
 *
 * @param regular 规则, 默认为不区分大小写的数字
 */
fun EditText.setInputFilter(regular: String = "Xx1234567890") {
    // Only the characters in regular can be typed. The visible-password input type brings up a
    // full keyboard, so letters such as X can be entered.
    keyListener = object : DigitsKeyListener(Locale.CHINA) {
        override fun getAcceptedChars(): CharArray {
            return regular.toCharArray()
        }

        override fun getInputType(): Int {
            return InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
    }
}

/**
 * 当前EditText的最大长度
 */
fun EditText.maxLength(): Int {
    // The first LengthFilter found decides the result; with no such filter the result is
    // Int.MAX_VALUE.
    filters?.let {
        for (item in it) {
            if (item is InputFilter.LengthFilter) {
                return item.max
            }
        }
    }
    return Int.MAX_VALUE
}
