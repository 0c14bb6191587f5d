/*
 * Shows four course categories as pill-shaped tabs above a ViewPager2 that holds one
 * CourseListFragment page per category value, 0 to 3. initView sets up the MagicIndicator's
 * CommonNavigator and the pager adapter. iniListener forwards pager scroll events so the indicator
 * follows swipes, and tab clicks set the pager's current item. Both look views up through
 * requireView, so they run from onViewCreated. refreshFromNavBar passes a bottom-bar refresh to
 * the fragment of the visible page.
 */
package com.velrito.witty.view.curriculum.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.sp
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentAdapter
import com.velrito.witty.view.common.ClipPagerTitleView2

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator

class BuyCourseFragment : BaseFragment(R.layout.fragment_buy_course) {

    companion object {
        const val TAG: String = "BuyCourseFragment"

        @JvmStatic
        fun newInstance(): BuyCourseFragment {
            return BuyCourseFragment()
        }
    }

    /**
     * The navigator is lazy so that requireContext runs only on first use, inside initView, when
     * the fragment is attached. It pads the tab row by 16dp on each side.
     */
    private val commonNavigator: CommonNavigator by lazy {
        CommonNavigator(requireContext()).apply {
            leftPadding = requireContext().dip(16)
            rightPadding = requireContext().dip(16)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        iniListener()
    }

    private fun initView() {
        // Tab index and page index are the same number, so this list must stay in step with the
        // four page values added below.
        val mList: ArrayList<String> = arrayListOf("标准课", "主题课", "机构课", "专家课")

        commonNavigator.apply {
            adapter = object : CommonNavigatorAdapter() {
                override fun getCount(): Int = mList.size

                override fun getTitleView(
                    context: Context,
                    index: Int
                ): IPagerTitleView {
                    val view = ClipPagerTitleView2(context).apply {
                        text = mList[index]
                        setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                        clipColor = Color.WHITE
                        textSize = context.sp(16).toFloat()
                        setOnClickListener {
                            // A click only moves the pager; the page-change callback registered in
                            // iniListener then updates the indicator.
                            requireView().findViewById<ViewPager2>(R.id.viewpager).currentItem =
                                index
                        }
                    }
                    return view
                }

                override fun getIndicator(context: Context): IPagerIndicator {
                    val indicator = WrapPagerIndicator(context).apply {
                        // A pill drawn behind the selected title, with a 20dp corner radius and
                        // 4dp vertical and 12dp horizontal padding around the text.
                        roundRadius = context.dip(20).toFloat()
                        fillColor = ContextCompat.getColor(context, R.color.colorTheme)
                        verticalPadding = context.dip(4)
                        horizontalPadding = context.dip(12)
                    }
                    return indicator
                }
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.magic_indicator)
            .navigator = commonNavigator

        // The adapter is attached first and then filled. Each value becomes the argument
        // createFragment reads through getItem, so page 2 gets CourseListFragment.newInstance(2).
        MyPagerAdapter().apply {
            requireView().findViewById<ViewPager2>(R.id.viewpager).apply {
                orientation = ViewPager2.ORIENTATION_HORIZONTAL
            }.adapter = this
            addAll(arrayListOf(0, 1, 2, 3))
        }
    }

    private fun iniListener() {
        // The indicator has no direct link to the pager. This callback forwards the scroll, select
        // and scroll-state events so the indicator animates along with swipes.
        requireView().findViewById<ViewPager2>(R.id.viewpager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    requireView().findViewById<MagicIndicator>(R.id.magic_indicator)
                        .onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    requireView().findViewById<MagicIndicator>(R.id.magic_indicator)
                        .onPageSelected(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    requireView().findViewById<MagicIndicator>(R.id.magic_indicator)
                        .onPageScrollStateChanged(state)
                }
            })
    }

    /**
     * 底部导航栏点击刷新课程列表
     */
    fun refreshFromNavBar() {
        // requireView throws if this is called before the view exists or after it is destroyed.
        val viewPager = requireView().findViewById<ViewPager2>(R.id.viewpager)
        val currentPosition = viewPager.currentItem
        // With no adapter attached there are no pages to refresh, so the method returns.
        val pagerAdapter = viewPager.adapter ?: return
        // The pager can hold fewer pages than asked for. This check keeps the item id lookup
        // within its pages.
        if (currentPosition >= 0 && currentPosition < pagerAdapter.itemCount) {
            // The pager's fragment adapter tags each page's fragment with "f" and its item id.
            val currentFragment =
                childFragmentManager.findFragmentByTag("f" + pagerAdapter.getItemId(currentPosition))
            // If the current page's fragment has not been created yet, or is not a
            // CourseListFragment, nothing is refreshed.
            if (currentFragment is CourseListFragment) {
                currentFragment.refreshFromNavBar()
            }
        }
    }

    /**
     * The class is inner so it can use this fragment's childFragmentManager and lifecycle. The
     * page fragments therefore live in the child manager, which is where refreshFromNavBar looks
     * for them.
     */
    inner class MyPagerAdapter :
        BaseFragmentAdapter<Int>(childFragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            return CourseListFragment.newInstance(getItem(position))
        }
    }

}
