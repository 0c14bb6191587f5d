/*
 * Shows three moment feeds in a swipeable pager, each page a BabyMomentFragment built with a
 * different loader, under three tab labels. Tapping a label jumps straight to its page, while
 * swiping and tapping both end in onPageSelected, which restyles the labels so the current one
 * stands out. Page indices 0, 1 and 2 tie the fragments list, the click handlers and the selection
 * branches together, so their order must match.
 */
package com.velrito.witty.view.child.catFriends

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.velrito.witty.R
import com.velrito.witty.common.ext.scale
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentPagerAdapter
import com.velrito.witty.view.child.catFriends.moment.BabyMomentFragment
import com.velrito.witty.view.child.catFriends.moment.LoadByClassMates
import com.velrito.witty.view.child.catFriends.moment.LoadByTeacher
import com.velrito.witty.view.child.catFriends.moment.MyMomentLoader
import kotlinx.android.synthetic.main.fragment_cat_friends.*

class CatFriends: BaseFragment(R.layout.fragment_cat_friends),ViewPager.OnPageChangeListener {

    companion object {
        fun newInstance() = CatFriends()
    }

    // Built when the fragment object is constructed, and the list order fixes the page indices: 0
    // classmates, 1 teacher, 2 mine.
    private val fragments = arrayListOf(
        BabyMomentFragment.create(LoadByClassMates()) ,
        BabyMomentFragment.create(LoadByTeacher()) ,
        BabyMomentFragment.create(MyMomentLoader())
    )

    // Lazy, so childFragmentManager is first read when onViewCreated assigns the adapter.
    private val adapter by lazy {
        BaseFragmentPagerAdapter(childFragmentManager,fragments)
    }
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
          pager.adapter = adapter
        tv_classmates.setOnClickListener {
            pager.setCurrentItem(0,false)
        }
        tv_teacher.setOnClickListener {
            pager.setCurrentItem(1,false)
        }
        tv_mine.setOnClickListener {
            pager.setCurrentItem(2,false)
        }
        // With three pages, a limit of 2 keeps every page alive next to the current one, so
        // switching tabs does not rebuild a feed.
        pager.offscreenPageLimit = 2
        pager.addOnPageChangeListener(this)
        }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    // Any index other than 0 or 1 goes to mineSelected, and with three pages that can only be 2.
    override fun onPageSelected(position: Int) {
        if (position==0) {
            classMatesSelected()
        }else if(position == 1) {
            teacherSelected()
        }else {
            mineSelected()
        }
    }

    // The chosen label gets scale 1.2f and full alpha, and the other two go back to scale 1f and
    // alpha 0.8f. The two functions below follow the same pattern for the other tabs.
    private fun classMatesSelected() {
        tv_classmates.scale(1.2f)
        tv_classmates.alpha = 1f
        tv_teacher.scale(1f)
        tv_teacher.alpha = 0.8f
        tv_mine.scale(1f)
        tv_mine.alpha = 0.8f
    }

    private fun teacherSelected() {
        tv_classmates.scale(1f)
        tv_classmates.alpha = 0.8f
        tv_teacher.scale(1.2f)
        tv_teacher.alpha = 1f
        tv_mine.scale(1f)
        tv_mine.alpha = 0.8f
    }

    private fun mineSelected() {
        tv_classmates.scale(1f)
        tv_classmates.alpha = 0.8f
        tv_teacher.scale(1f)
        tv_teacher.alpha = 0.8f
        tv_mine.scale(1.2f)
        tv_mine.alpha = 1f
    }
}
