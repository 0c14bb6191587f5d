package com.velrito.witty.common.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps at most [maxLength] characters of what is set and ends a longer text with an ellipsis.
 */
class LengthEllipsizeEndFilter(private val maxLength: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val keep = maxLength - (dest.length - (dend - dstart))
        return when {
            keep >= end - start -> null
            keep <= 0 -> ""
            else -> source.subSequence(start, start + keep).toString() + "…"
        }
    }
}
