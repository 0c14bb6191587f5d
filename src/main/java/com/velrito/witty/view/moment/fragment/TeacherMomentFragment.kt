/*
 * Shows a row of teacher-level tabs over a horizontal ViewPager2 of TeacherMomentListFragment
 * pages. The tabs start with only "全部"; when HomeVM.loadHome delivers a model, its levels are
 * sorted by level, and both the tab list and the pager adapter are rebuilt so tab i and page i
 * stay aligned. A page-change callback forwards the pager's scroll events to the MagicIndicator,
 * and a tab click sets the pager's current item. refreshFromNavBar looks up the child fragment of
 * the current page by the tag "f" plus its item id and asks it to refresh.
 */
package com.velrito.witty.view.moment.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.sp
import com.velrito.witty.net.http.response.TeacherRank
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentAdapter
import com.velrito.witty.view.common.ClipPagerTitleView2
import com.velrito.witty.view.home.HomeVM
import com.velrito.witty.view.moment.MomentSearchActivity
import com.velrito.witty.widget.WittyTextView
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator

class TeacherMomentFragment : BaseFragment(R.layout.fragment_teacher_moment) {

    /**
     * Lazy, so one navigator lives as long as this fragment instance and is reused when the view
     * is recreated; it has 16dp of padding on each side.
     */
    private val commonNavigator by lazy {
        CommonNavigator(requireContext()).apply {
            leftPadding = requireContext().dip(16)
            rightPadding = requireContext().dip(16)
        }
    }

    /**
     * Created on first use and kept for the fragment's lifetime, so every view recreation calls
     * loadHome on the same instance.
     */
    private val homeVM by lazy { HomeVM() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    /**
     * initView must run before initListener, and both read view!!, so neither can run before the
     * view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        initListener()
    }

    private fun initView() {
        // The adapter below reads this list on each call, so changing it and calling
        // notifyDataSetChanged updates the tab titles.
        val tabList = arrayListOf("全部")
        val navigatorAdapter: CommonNavigatorAdapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return tabList.size
            }

            override fun getTitleView(
                context: Context,
                index: Int
            ): IPagerTitleView {
                val colorTransitionPagerTitleView = ClipPagerTitleView2(context)
                colorTransitionPagerTitleView.text = tabList[index]
                colorTransitionPagerTitleView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorTitle
                    )
                )
                colorTransitionPagerTitleView.setClipColor(Color.WHITE)
                colorTransitionPagerTitleView.textSize = context.sp(16)
                // The tab index is used directly as the pager index, which only works while tabs
                // and pages are in the same order.
                colorTransitionPagerTitleView.setOnClickListener {
                    view!!.findViewById<ViewPager2>(R.id.viewpager).currentItem = index
                }
                return colorTransitionPagerTitleView
            }

            // Draws a filled pill behind the selected title: 20dp corner radius, theme colour, 4dp
            // vertical and 12dp horizontal padding.
            override fun getIndicator(context: Context): IPagerIndicator {
                return WrapPagerIndicator(context).apply {
                    setRoundRadius(context.dip(20))
                    fillColor = ContextCompat.getColor(context, R.color.colorTheme)
                    verticalPadding = context.dip(4)
                    horizontalPadding = context.dip(12)
                }
            }
        }
        commonNavigator.adapter = navigatorAdapter


        // The cached navigator leaves the indicator of an earlier view before it joins this one.
        (commonNavigator.parent as? ViewGroup)?.removeView(commonNavigator)
        view!!.findViewById<MagicIndicator>(R.id.magic_indicator).navigator =
            commonNavigator

        val adapter = MyPagerAdapter()
        view!!.findViewById<ViewPager2>(R.id.viewpager).apply {
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
        }
        view!!.findViewById<ViewPager2>(R.id.viewpager).adapter = adapter

        // The callback ignores a null model. Example: levels (level 2 "B", level 1 "A") give tabs
        // "全部", "A", "B" and pages null, A, B.
        homeVM.loadHome(lifecycleScope) { homeModel ->
            homeModel?.let { model ->
                val teacherLevels = model.teacherRank.sortedBy { it.level }
                // Cleared and refilled, not replaced, because the navigator adapter holds this
                // same list.
                tabList.clear()
                tabList.add("全部")
                teacherLevels.forEach { teacherLevel ->
                    tabList.add(teacherLevel.name)
                }
                navigatorAdapter.notifyDataSetChanged()

                // A null entry for the "全部" tab keeps page indexes aligned with tab indexes: tab 0
                // is "全部", page 0 gets null, and tab i+1 and page i+1 come from teacherLevels[i].
                // Page 0 stays across loads (the cached, then the fresh): removing and re-adding a
                // page of the same id in one layout breaks ViewPager2.
                if (adapter.itemCount == 0) adapter.add(null)
                while (adapter.itemCount > 1) adapter.remove(1)
                adapter.addAll(teacherLevels)
            }
        }

    }

    private fun initListener() {
        view!!.findViewById<WittyTextView>(R.id.tv_search).setOnClickListener {
            MomentSearchActivity.launch(
                requireContext(),
                MomentSearchActivity.SearchType.SEARCH_TEACHER
            )
        }
        // Each callback looks up the indicator again and forwards its arguments unchanged, so the
        // tab highlight follows swipes as well as taps.
        view!!.findViewById<ViewPager2>(R.id.viewpager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    view!!.findViewById<MagicIndicator>(R.id.magic_indicator)
                        .onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    view!!.findViewById<MagicIndicator>(R.id.magic_indicator)
                        .onPageSelected(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    view!!.findViewById<MagicIndicator>(R.id.magic_indicator)
                        .onPageScrollStateChanged(state)
                }
            })
    }

    /**
     * 刷新当前选中页对应的老师列表
     */
    fun refreshFromNavBar() {
        // Reads the pager of the current view; the !! means this is only called while the view
        // exists.
        val pager = view!!.findViewById<ViewPager2>(R.id.viewpager)
        val currentIndex = pager.currentItem
        // Returns when no adapter has been set yet.
        val pagerAdapter = pager.adapter ?: return
        // Returns when the pager index has no matching page, for example before the
        // levels have loaded.
        if (currentIndex < 0 || currentIndex >= pagerAdapter.itemCount) return
        (childFragmentManager.findFragmentByTag("f" + pagerAdapter.getItemId(currentIndex)) as? TeacherMomentListFragment)
            ?.refreshFromNavBar() // 当前没有可见列表，忽略
    }

    /**
     * Items are nullable: the null at position 0 stands for the "全部" page.
     */
    inner class MyPagerAdapter : BaseFragmentAdapter<TeacherRank?>(
        childFragmentManager,
        lifecycle
    ) {
        override fun createFragment(position: Int): Fragment {
            // Passes the level at this position, or null for page 0, to the list fragment.
            return TeacherMomentListFragment.newInstance(getItem(position))
        }
    }

    companion object {

        /**
         * Constant string equal to the class name.
         */
        const val TAG = "TeacherMomentFragment"

        @JvmStatic
        fun newInstance() = TeacherMomentFragment()
    }
}
