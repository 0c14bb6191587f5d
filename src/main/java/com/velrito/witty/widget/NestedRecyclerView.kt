/*
 * Caps a height spec of UNSPECIFIED, the case inside a scrolling parent, at AT_MOST the display
 * height, so the list measures against a bound instead of without limit; EXACTLY and AT_MOST specs
 * pass through unchanged.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView

class NestedRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    //WindowManager
    private val manager: WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var height = heightSpec
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            // The display height is in pixels, matching what MeasureSpec expects.
            height = MeasureSpec.makeMeasureSpec(manager.defaultDisplay.height, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthSpec, height)
    }
}
