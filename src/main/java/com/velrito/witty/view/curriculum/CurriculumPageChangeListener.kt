/*
 * Forwards the selected pager index to the owner's tab indicator and marks the page at index 1
 * visible only when it is the one selected; the scroll callbacks do nothing.
 */
package com.velrito.witty.view.curriculum

import androidx.viewpager.widget.ViewPager
import com.velrito.witty.view.curriculum.fragment.VisitClassFragment

class CurriculumPageChangeListener internal constructor(private val owner: CurriculumFragment) : ViewPager.OnPageChangeListener {
    override fun onPageSelected(position: Int) {
        owner.changeIndicator(position)
        (owner.fragments[1] as? VisitClassFragment)?.setFVisible(position == 1)
    }
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
}
