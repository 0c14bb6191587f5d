/*
 * Hosts three moment feeds in a ViewPager, with a MagicIndicator tab strip and a publish button.
 * initView wires the navigator and the pager adapter. initListener forwards pager scroll callbacks
 * to the indicator and rechecks the publish button on every page selection. The fragment registers
 * on the EventBus only after both have run, and unregisters when its view is destroyed. Incoming
 * events can switch the page, re-evaluate the publish button after an account change, or ask the
 * current page's fragment to refresh itself.
 */
package com.velrito.witty.view.moment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.checkAccount
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.family.isManager
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentPagerAdapter
import com.velrito.witty.view.common.CameraActivity
import com.velrito.witty.view.common.SimplePagerTitleView2
import com.velrito.witty.view.moment.fragment.ChildMomentFragment
import com.velrito.witty.view.moment.fragment.MomentSquareFragment
import com.velrito.witty.view.moment.fragment.TeacherMomentFragment
import com.velrito.witty.widget.TitleBar

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentFragment : BaseFragment(R.layout.fragment_moment) {


    companion object {
        const val TAG = "MomentFragment"

        /**
         * Sticky action whose obj1 carries the target page index as an Int; this fragment consumes
         * it.
         */
        const val EVENT_CHANGE_MOMENT_PAGER = "event_change_moment_pager"
    }


    /**
     * Lazy because it needs requireContext(), which only works once the fragment is attached; it
     * is first touched in initView.
     */
    private val commonNavigator by lazy { CommonNavigator(requireContext()) }

    /**
     * Created once per fragment instance. The order must match tabList and the indices hard-coded
     * in onEventBus, where index 0 is the square, 1 the child feed and 2 the teacher feed.
     */
    private val fragments by lazy {
        listOf(
            MomentSquareFragment.newInstance(),
            ChildMomentFragment.newInstance(),
            TeacherMomentFragment.newInstance()
        )
    }

    private val adapter by lazy {
        // Uses childFragmentManager so the pages are nested under this fragment.
        BaseFragmentPagerAdapter(childFragmentManager, fragments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        initView()

        initListener()

        // Registering after the views exist matters because a pending sticky event is delivered
        // right at registration, and the handlers call requireView() to reach the pager.
        EventBus.getDefault().register(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with onViewCreated so each view gets one registration. Handlers reaching
        // requireView() after the view is gone would throw.
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        // Pads the title bar by the status bar height, or by 0 when there is no context.
        view!!.findViewById<TitleBar>(R.id.title_bar).padding(top = context?.getStatusBarHeight() ?: 0)

        // Three titles; getCount takes its size from this list, so it must stay aligned with
        // fragments.
        val tabList = arrayListOf("作品广场", "宝贝作品", "老师风采")

        commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return tabList.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                return SimplePagerTitleView2(context).apply {
                    text = tabList[index]
                    normalColor = ContextCompat.getColor(context, R.color.colorTextGray)
                    selectedColor = ContextCompat.getColor(context, R.color.colorTheme)
                    typeface = Typeface.DEFAULT_BOLD
                    selectedTextSize = 16F
                    normalTextSize = 14F
                    // Only moves the pager. The pager's onPageSelected then updates the indicator
                    // and the publish button.
                    setOnClickListener {
                        requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = index
                    }
                }
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                return LinePagerIndicator(context).apply {
                    // MODE_EXACTLY draws the line at the fixed 26dp lineWidth.
                    mode = LinePagerIndicator.MODE_EXACTLY
                    lineWidth = context.dip(26F)
                    lineHeight = context.dip(4F)
                    // A radius of half the 4dp line height rounds the line's ends fully.
                    roundRadius = context.dip(2)
                    setColors(ContextCompat.getColor(context, R.color.colorTheme))
                }
            }

        }
        requireView().findViewById<MagicIndicator>(R.id.magic_indicator).run {
            navigator = commonNavigator
        }

        requireView().findViewById<ViewPager>(R.id.viewpager).also {
            it.adapter = adapter
        }.also {
            // With three pages, a limit of 2 keeps every page alive from any position, so swiping
            // back never recreates a page.
            it.offscreenPageLimit = 2
        }

    }

    private fun initListener() {
        requireView().findViewById<ImageView>(R.id.iv_publish_moment).setOnClickListener {
            // Stops here when checkAccount returns false.
            if (!accountManager.checkAccount(it.context)) return@setOnClickListener
            // Publishing needs a current child; without one, only a toast is shown.
            if (familyManager.currentChildInfo != null) {
                CameraActivity.launchForPublishMoment(requireContext())
            } else {
                it.context.toast("你还没有添加宝贝")
            }
        }

        // Forwards every pager callback so the tab highlight and line follow swipes as well as
        // title clicks.
        requireView().findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                requireView().findViewById<MagicIndicator>(R.id.magic_indicator).onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                requireView().findViewById<MagicIndicator>(R.id.magic_indicator).onPageScrolled(
                    position,
                    positionOffset,
                    positionOffsetPixels
                )
            }

            override fun onPageSelected(position: Int) {
                requireView().findViewById<MagicIndicator>(R.id.magic_indicator).onPageSelected(position)
                checkPublishMomentEnable()
            }

        })


    }

    /**
     * Shows the publish button only on page 1, and only when the current account is a manager of
     * the current family. Every other case hides it.
     */
    private fun checkPublishMomentEnable() {
        val pos = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
        if (pos != 1) {
            requireView().findViewById<ImageView>(R.id.iv_publish_moment).gone()
        } else {
            // With no current family, the button is hidden and the check ends.
            val family = familyManager.currentFamily ?: run {
                requireView().findViewById<ImageView>(R.id.iv_publish_moment).gone()
                return
            }
            // With no signed-in account, an empty id is passed instead.
            if (family.isManager(accountManager.currentAccount?.id ?: "")) {
                requireView().findViewById<ImageView>(R.id.iv_publish_moment).visible()
            } else {
                requireView().findViewById<ImageView>(R.id.iv_publish_moment).gone()
            }
        }
    }


    /**
     * Sticky and main-thread, so an event posted before this fragment registered is still handled
     * on the UI thread once registration happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_CHANGE_MOMENT_PAGER -> {
                run {
                    // A non-Int obj1 or an out-of-range index skips the switch. For example, 3
                    // fails because fragments.size is 3. In either case the sticky event is still
                    // removed.
                    val pos = event.obj1 as? Int ?: return@run
                    if (pos < 0 || pos >= fragments.size) return@run
                    requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = pos
                }
                // Removing the event stops it from being replayed when a recreated view registers
                // again.
                EventBus.getDefault().removeStickyEvent(event)
            }
            "event_current_account_info_changed" -> {
                // The account may have changed, so the manager check is run again for the current
                // page.
                checkPublishMomentEnable()
            }
            "event_refresh_fragment" -> {
                (event.obj1 as? String)?.takeIf { it == TAG }?.run {
                    // Runs only when obj1 is the String TAG, so refresh requests meant for other
                    // screens are ignored.
                    val pos = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
                    if (pos < 0 || pos >= fragments.size) return@run
                    // Each index maps to the type created at that position in fragments. A failed
                    // cast ends the refresh quietly.
                    when (pos) {
                        0 -> {
                            val fragment = fragments[0] as? MomentSquareFragment ?: return@run
                            fragment.refreshFromNavBar()
                        }
                        1 -> {
                            val fragment = fragments[1] as? ChildMomentFragment ?: return@run
                            fragment.refreshFromNavBar()
                        }
                        2 -> {
                            val fragment = fragments[2] as? TeacherMomentFragment ?: return@run
                            fragment.refreshFromNavBar()
                        }
                    }
                }
            }
        }
    }

}
