/*
 * Hosts five child pages in a ViewPager under a tab strip placed below the status bar, and keeps
 * the strip, the pager and the visibility flag of the page at index 1 in step. Tab clicks, pager
 * swipes and hide/show of this fragment each pass the current index to setFVisible on that page,
 * so it is marked visible only when index 1 is current and this fragment is shown. While the view
 * exists, EventBus events switch pages, refresh the unread dot or ask the current page to refresh.
 * The order of the page list is the index contract for tabs, events and casts.
 */
package com.velrito.witty.view.curriculum

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.margin
import com.velrito.witty.manager.account.noticeManager
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentPagerAdapter
import com.velrito.witty.view.curriculum.fragment.BuyCourseFragment
import com.velrito.witty.view.curriculum.fragment.CourseFragment
import com.velrito.witty.view.curriculum.fragment.MessageFragment
import com.velrito.witty.view.curriculum.fragment.VisitClassFragment
import com.velrito.witty.view.curriculum.fragment.WorkFragment
import kotlinx.android.synthetic.main.fragment_curriculum.*
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.graphics.Typeface
import androidx.core.content.ContextCompat

class CurriculumFragment : BaseFragment(R.layout.fragment_curriculum) {

    companion object {
        const val TAG = "CurriculumFragment"
        /**
         * Action of a sticky event whose obj1 holds the target page index; it is removed after
         * handling so it does not replay on the next registration.
         */
        const val EVENT_CHANGE_CURRICULUM_PAGER = "event_change_curriculum_pager"
    }

    /**
     * Built on first use with requireContext, so it must first be touched while attached, as
     * initView does.
     */
    private val commonNavigator by lazy { CommonNavigator(requireContext()) }

    /**
     * Order must match tabTitles in initView and the fixed indices cast below; lazy, so the
     * adapter and the casts share the same instances.
     */
    internal val fragments by lazy {
        listOf<BaseFragment>(
            CourseFragment.newInstance(),               // 0: 课程
            VisitClassFragment.newInstance(),           // 1: 旁听
            WorkFragment.newInstance(),                 // 2: 作业
            MessageFragment.newInstance(),              // 3: 消息
            BuyCourseFragment.newInstance()             // 4: 购课
        )
    }

    /**
     * Uses childFragmentManager so the pages belong to this fragment rather than the activity.
     */
    private val adapter by lazy { BaseFragmentPagerAdapter(childFragmentManager, fragments) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
        // Registered after initView because a pending sticky event is delivered during
        // registration, and its handler needs viewpager and dot_tab_4 to be set up.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the register in onViewCreated, so no event reaches views that are gone.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs when a transaction hides or shows this fragment: hidden always clears the flag; shown
     * sets it only if the pager is on page 1, e.g. currentItem 3 gives setFVisible(false).
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            (fragments[1] as? VisitClassFragment)?.setFVisible(false)
        } else {
            (fragments[1] as? VisitClassFragment)?.setFVisible(viewpager.currentItem == 1)
        }
    }

    private fun initView(view: View) {
        // getCount uses this size, so there are five tabs, matching the five fragments.
        val tabTitles = arrayListOf("课程", "旁听", "作业", "消息", "购课")

        // A top margin equal to the status bar height keeps the strip below it.
        magic_indicator.margin(top = view.context.getStatusBarHeight())
        commonNavigator.setAdjustMode(true)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int = tabTitles.size

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val titleView = SimplePagerTitleView(context)
                titleView.text = tabTitles[index]
                titleView.normalColor = ContextCompat.getColor(context, R.color.colorTitle)
                titleView.selectedColor = ContextCompat.getColor(context, R.color.colorTheme)
                titleView.typeface = Typeface.DEFAULT_BOLD
                titleView.textSize = 16f
                titleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // If index is already current, ViewPager does not call onPageSelected, so
                        // the visibility flag is also set here directly.
                        viewpager.currentItem = index
                        (fragments[1] as? VisitClassFragment)?.setFVisible(index == 1)
                    }
                })
                return titleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed 26dp lineWidth instead of the title's
                // width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineWidth = context.dip(26f)
                indicator.lineHeight = context.dip(4f)
                // A radius of half the 4dp height fully rounds the line's ends.
                indicator.roundRadius = context.dip(2)
                indicator.setColors(ContextCompat.getColor(context, R.color.colorTheme))
                return indicator
            }
        }
        magic_indicator.navigator = commonNavigator
        // A limit of 4 with five pages keeps every page alive from any position, so switching does
        // not recreate pages and the casts in onEventBus reach live ones.
        viewpager.offscreenPageLimit = 4
        viewpager.adapter = adapter
        // Sets the dot once at startup; later changes arrive through the unread-changed event.
        refreshNoticeDot()
    }

    /**
     * Internal so the listener classes can forward a selection to the indicator.
     */
    internal fun changeIndicator(position: Int) = magic_indicator.onPageSelected(position)

    private fun refreshNoticeDot() {
        // Only a count above zero shows the dot; zero hides it with GONE, taking no space.
        dot_tab_4.visibility = if (noticeManager.getUnreadCount() > 0) View.VISIBLE else View.GONE
    }

    private fun initListener() {
        // All three pager callbacks are forwarded so the indicator line follows swipes as well as
        // selections.
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                magic_indicator.onPageSelected(position)
                (fragments[1] as? VisitClassFragment)?.setFVisible(position == 1)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                magic_indicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageScrollStateChanged(state: Int) {
                magic_indicator.onPageScrollStateChanged(state)
            }
        })
    }

    /**
     * Sticky delivery hands the latest matching event posted before registration to this method on
     * register; MAIN keeps the view access on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_notice_unread_changed" -> {
                refreshNoticeDot()
            }
            EVENT_CHANGE_CURRICULUM_PAGER -> {
                // A non-Int obj1 becomes null; an index outside 0..4, such as 5 or -1, is ignored,
                // and the sticky event is still removed.
                val pagerIndex = event.obj1 as? Int
                if (pagerIndex != null && pagerIndex in 0 until fragments.size) {
                    // Page 0 is refreshed whatever index was chosen; index 3 switches to page 3
                    // and still refreshes page 0.
                    viewpager.currentItem = pagerIndex
                    (fragments[0] as? CourseFragment)?.refreshFromNavBar()
                }
                EventBus.getDefault().removeStickyEvent(event)
            }
            "event_refresh_fragment" -> {
                // Only events whose obj1 equals TAG are handled; refresh requests meant for other
                // screens are skipped.
                if (event.obj1 as? String == TAG) {
                    val currentPos = viewpager.currentItem
                    if (currentPos in 0 until fragments.size) {
                        // Only the visible page refreshes; each cast relies on the order of
                        // fragments, and a mismatched type is skipped by as?.
                        when (currentPos) {
                            0 -> (fragments[0] as? CourseFragment)?.refreshFromNavBar()
                            1 -> (fragments[1] as? VisitClassFragment)?.refreshFromNavBar()
                            2 -> (fragments[2] as? WorkFragment)?.refreshFromNavBar()
                            3 -> (fragments[3] as? MessageFragment)?.refreshFromNavBar()
                            4 -> (fragments[4] as? BuyCourseFragment)?.refreshFromNavBar()
                        }
                    }
                }
            }
        }
    }
}
