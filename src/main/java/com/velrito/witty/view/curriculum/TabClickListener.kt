/*
 * Click handler for one tab: moves the owner's pager to its index, skipped while viewpager is
 * null, and marks page 1 visible only when that index is 1.
 */
package com.velrito.witty.view.curriculum

import android.view.View
import com.velrito.witty.view.curriculum.fragment.VisitClassFragment
import kotlinx.android.synthetic.main.fragment_curriculum.*

internal class TabClickListener(private val index: Int, private val owner: CurriculumFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val vp = owner.viewpager
        vp?.setCurrentItem(index)
        (owner.fragments[1] as? VisitClassFragment)?.setFVisible(index == 1)
    }
}
