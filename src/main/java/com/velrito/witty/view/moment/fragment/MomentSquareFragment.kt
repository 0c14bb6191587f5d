/*
 * Shows a horizontal strip of hot moments above a two-tab ViewPager2 of SquareSubFragment pages,
 * with a MagicIndicator tab bar kept in step with the pager. onViewCreated builds the views, wires
 * listeners, starts the hot-moment request and then registers with EventBus. onDestroyView undoes
 * that registration. The strip stays hidden until a request returns a non-empty list.
 * refreshFromNavBar scrolls everything back to the top, reloads the strip and passes the refresh
 * to the page on screen, while EventBus events replace edited moments in the strip.
 */
package com.velrito.witty.view.moment.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.sp
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getHotMoments
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentAdapter
import com.velrito.witty.view.common.ClipPagerTitleView2
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.view.moment.MomentSearchActivity
import com.velrito.witty.view.moment.adapter.PopularMomentAdapter
import com.velrito.witty.widget.WittyTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The layout must contain popular_layout, popular_list, magic_indicator, viewpager, tv_search and
 * appbar_layout, because each is looked up with findViewById and used without a null check.
 */
class MomentSquareFragment : BaseFragment(R.layout.fragment_moment_square) {

    companion object {

        const val TAG = "MomentSquareFragment"

        @JvmStatic
        fun newInstance() = MomentSquareFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView(view)
        initListener()
        loadRefresh()
        // Registering here and unregistering in onDestroyView ties the subscription to the view,
        // so each new view registers exactly once.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The navigator is lazy and held by the fragment, so it outlives any one view and is reused
     * when the view is rebuilt.
     */
    private val commonNavigator by lazy {
        CommonNavigator(requireContext()).apply {
            leftPadding = requireContext().dip(16)
            rightPadding = requireContext().dip(16)
        }
    }

    private fun initView(view: View) {
        view.findViewById<ConstraintLayout>(R.id.popular_layout).apply {
            // The strip starts hidden and only loadRefresh makes it visible, once it has at least
            // one item.
            gone()
        }

        view.findViewById<RecyclerView>(R.id.popular_list).apply {
            layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            adapter = popularMomentAdapter
            // With no item animator, replacing an item through set redraws it in place without a
            // change animation.
            itemAnimator = null
        }

        // Each title's index is also the pager position it selects, so this list has to line up
        // with the items added to the pager below.
        val typeList = arrayListOf("全部", "最新")
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return typeList.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                return ClipPagerTitleView2(context).apply {
                    text = typeList[index]
                    // top and bottom keep the extension's defaults
                    padding(left = context.dip(20), right = context.dip(20))
                    setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                    clipColor = Color.WHITE
                    textSize = context.sp(16)
                    // Tapping a title only moves the pager, and the highlight then follows through
                    // the page-change callback set up in initListener.
                    setOnClickListener {
                        view.findViewById<ViewPager2>(R.id.viewpager).apply {
                            currentItem = index
                        }
                    }
                }
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                return WrapPagerIndicator(context).apply {
                    roundRadius = context.dip(20)
                    fillColor = ContextCompat.getColor(context, R.color.colorTheme)
                    verticalPadding = context.dip(4)
                    horizontalPadding = context.dip(20)
                }
            }
        }

        // Because the navigator can still be attached to the indicator of an earlier view, it is
        // detached first, since a view can have only one parent.
        view.findViewById<MagicIndicator>(R.id.magic_indicator).apply {
            (commonNavigator.parent as? ViewGroup)?.removeView(commonNavigator)
            navigator = commonNavigator
        }

        val pagerAdapter = MyPagerAdapter()
        view.findViewById<ViewPager2>(R.id.viewpager).apply {
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
            adapter = pagerAdapter
        }

        // Items 0 and 1 are the values each page receives through getItem, one page per tab title.
        pagerAdapter.addAll(arrayListOf(0, 1))
    }

    private fun initListener() {

        requireView().findViewById<WittyTextView>(R.id.tv_search).setOnClickListener {
            MomentSearchActivity.launch(requireContext(), MomentSearchActivity.SearchType.SEARCH_CHILD)
        }

        requireView().findViewById<ViewPager2>(R.id.viewpager).apply {
            // The pager's scroll, selection and state events are forwarded unchanged so that the
            // indicator tracks swipes as well as taps.
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    requireView().findViewById<MagicIndicator>(R.id.magic_indicator).apply {
                        onPageScrolled(position, positionOffset, positionOffsetPixels)
                    }
                }

                override fun onPageSelected(position: Int) {
                    requireView().findViewById<MagicIndicator>(R.id.magic_indicator).apply {
                        onPageSelected(position)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    requireView().findViewById<MagicIndicator>(R.id.magic_indicator).apply {
                        onPageScrollStateChanged(state)
                    }
                }

            })
        }
    }

    /**
     * Tapping a hot moment opens its details screen through clickPopular.
     */
    private val popularMomentAdapter by lazy {
        PopularMomentAdapter {
            clickPopular(it)
        }
    }

    private fun clickPopular(momentModel: MomentModel) {
        MomentDetailsActivity.launch(requireContext(), momentModel)
    }

    /**
     * As an inner class, the adapter uses this fragment's childFragmentManager and lifecycle, so
     * its pages are child fragments of this fragment.
     */
    inner class MyPagerAdapter : BaseFragmentAdapter<Int>(childFragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            return SquareSubFragment.newInstance(getItem(position))
        }
    }

    /**
     * Needs a live view, because requireView throws otherwise. The app bar is expanded without
     * animation and the strip is moved to its first item before the reload.
     */
    fun refreshFromNavBar() {
        requireView().findViewById<AppBarLayout>(R.id.appbar_layout).apply {
            setExpanded(true, false)
        }
        requireView().findViewById<RecyclerView>(R.id.popular_list).apply {
            scrollToPosition(0)
        }

        loadRefresh()

        requireView().findViewById<ViewPager2>(R.id.viewpager).apply {
            val index = currentItem
            // The page fragment is looked up by the tag the pager gives it, so the refresh reaches
            // the fragment at the current position. The safe cast skips a page that hasn't been
            // created yet and any child fragment that isn't a SquareSubFragment.
            val pagerAdapter = adapter
            // The bounds check skips the lookup when there is no adapter or the current position
            // is outside its items, for example when it has none.
            if (index >= 0 && pagerAdapter != null && index < pagerAdapter.itemCount) {
                val fragment = childFragmentManager.findFragmentByTag("f${pagerAdapter.getItemId(index)}")
                (fragment as? SquareSubFragment)?.refreshFromNavBar()
            }
        }
    }

    private fun loadRefresh() {
        // The result is handled on the main thread because it changes view visibility and the
        // adapter's contents.
        ApiHelper.INSTANCE.getHotMoments(viewLifecycleOwner.lifecycleScope) { apiResult ->
            withContext(Dispatchers.Main) {
                if (apiResult.isSuccess) {
                    val list = apiResult.success
                    // A failure, a null list or an empty list leaves the strip as it was: still
                    // hidden if it never loaded, or still showing the earlier items.
                    if (list != null && list.isNotEmpty()) {
                        requireView().findViewById<ConstraintLayout>(R.id.popular_layout).visible()
                        // reset replaces the strip's contents with the new list instead of
                        // appending to it.
                        popularMomentAdapter.reset(list)
                    }
                }
            }
        }
    }

    /**
     * Main thread mode lets the handler change the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                // An event whose obj1 is not a MomentModel is ignored.
                val model = event.obj1 as? MomentModel
                if (model != null) {
                    // The match is by id, so the edited copy replaces the first item with the same
                    // id. For example, if id 7 sits at position 2, the code calls set(2, model). A
                    // moment not in the strip changes nothing.
                    val item = popularMomentAdapter.items.find { it.id == model.id }
                    if (item != null) {
                        val index = popularMomentAdapter.indexOf(item)
                        if (index >= 0) {
                            popularMomentAdapter.set(index, model)
                        }
                    }
                }
            }
        }
    }
}
