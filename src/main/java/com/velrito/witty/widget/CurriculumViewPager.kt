/*
 * A ViewPager that blocks horizontal drags on chosen pages. noScrollPagerMap maps a page index to
 * a mode, and both the intercept and touch handling compare the current x with the x recorded on
 * ACTION_DOWN.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import java.util.HashMap

/**
 * @param noScrollPagerMap 记录哪个页面不能滑动，滑向哪个方向。0：只能左滑；1：只能右滑；2：都不能滑。
 */
class CurriculumViewPager(context: Context, attributeSet: AttributeSet) :
    ViewPager(context, attributeSet) {
    /**
     * Mode 0 blocks drags where x grows, 1 where x shrinks, and 2 both; pages without an entry
     * drag normally.
     */
    val noScrollPagerMap = HashMap<Int, Int>()
    private var x1 = 0f
    private var x2 = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val action = ev?.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                x1 = ev!!.x
            }
            MotionEvent.ACTION_MOVE -> {
                x2 = ev!!.x
                if (noScrollPagerMap.containsKey(currentItem)) {
                    val position = noScrollPagerMap[currentItem]
                    when {
                        // Returning false leaves the gesture to the children. For example, with
                        // mode 0, a down at x=100 and a move to x=130 gives +30, so the drag is
                        // refused.
                        x2 - x1 > 0 && (position == 0 || position == 2) -> return false//右滑事件
                        x2 - x1 < 0 && (position == 1 || position == 2) -> return false//左滑事件
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // A blocked move returns false without reaching ViewPager's drag handling.
        if (ev?.actionMasked == MotionEvent.ACTION_MOVE && isSwipeBlocked(ev.x)) return false
        return super.onTouchEvent(ev)
    }

    private fun isSwipeBlocked(x: Float): Boolean {
        val position = noScrollPagerMap[currentItem] ?: return false
        return (x - x1 > 0 && (position == 0 || position == 2)) ||
                (x - x1 < 0 && (position == 1 || position == 2))
    }

}
