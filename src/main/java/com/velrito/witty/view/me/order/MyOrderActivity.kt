/*
 * Shows five order-list pages, MyOrderFragment.newInstance(0) to (4), in a ViewPager, with five
 * text tabs above it. Tapping a tab moves the pager, and each page change recolors the tabs so
 * only the selected one uses the theme color. The start page is read from the saved-state bundle
 * if there is one, else from the launch intent. While alive, the activity listens on EventBus for
 * index-change events whose payload is the target page as a digit string; it registers at the end
 * of onCreate and unregisters in onDestroy.
 */
package com.velrito.witty.view.me.order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragmentPagerAdapter
import com.velrito.witty.view.me.order.fragment.MyOrderFragment

import kotlinx.android.synthetic.main.activity_my_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 我的订单
 */
class MyOrderActivity : BaseActivity() {

    private lateinit var tabs: List<TextView>
    /**
     * Built on first access in initView, so the size check in onCreate sees the full list of five.
     */
    private val fragments: List<MyOrderFragment> by lazy {
        listOf(MyOrderFragment.newInstance(0),
                MyOrderFragment.newInstance(1),
                MyOrderFragment.newInstance(2),
                MyOrderFragment.newInstance(3),
                MyOrderFragment.newInstance(4))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_order)

        // Falls back to 0 when the key is absent. Page 0 is already shown by default, so only
        // positive in-range values move the pager; launch(ctx, 7) leaves the first page.
        var index = if (savedInstanceState != null) savedInstanceState.getInt(EXTRA_PAGER_INDEX, 0) else intent.getIntExtra(EXTRA_PAGER_INDEX, 0)

        initView()
        initListener()
        // 页面尚未布局，按页数而不是子视图数判断索引是否有效
        if (index > 0 && index < fragments.size) {
            viewpager.setCurrentItem(index, true)
        }
        EventBus.getDefault().register(this)
    }

    private fun initView() {
        tabs = listOf(tv_tab_1, tv_tab_2, tv_tab_3, tv_tab_4, tv_tab_5)

        // The list order defines page positions, so tab i and page i match.
        viewpager.adapter = BaseFragmentPagerAdapter(supportFragmentManager, fragments)
    }

    private fun initListener() {
        title_bar.setOnClickListener { finish() }
        // A tap that changes the page fires onPageSelected, which is what recolors the tabs.
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener { viewpager.setCurrentItem(index) }
        }
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                changeIndicator(position)
            }
        })
    }

    private fun changeIndicator(index: Int) {
        for (i in tabs.indices) {
            // The modulo keeps the match within the tab count; with five tabs and five pages,
            // index 3 colors tab 3 only.
            if (i == index % tabs.size) {
                tabs[i].setTextColor(ContextCompat.getColor(this, R.color.colorTheme))
            } else {
                tabs[i].setTextColor(ContextCompat.getColor(this, R.color.colorTitle))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Acts only when obj1 is a String of digits: "2" selects the third page, while an Int 2 is
     * ignored. No call is made if that page is already current.
     */
    private fun indexChange(event: Event) {
        event.obj1?.let { index ->
            if (index is String && TextUtils.isDigitsOnly(index)) {
                if (viewpager.currentItem != index.toInt()) {
                    viewpager.setCurrentItem(index.toInt())
                }
            }
        }
    }

    /**
     * Runs on the main thread because it touches views; actions other than EVENT_INDEX_CHANGED are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_INDEX_CHANGED -> indexChange(event)
        }
    }

    companion object {
        private const val EXTRA_PAGER_INDEX = "extra_pager_index"

        const val EVENT_INDEX_CHANGED = "event_index_changed"

        /**
         * Omitting index opens the first page.
         */
        fun launch(context: Context, index: Int = 0) {
            context.startActivity(Intent(context, MyOrderActivity::class.java).putExtra(EXTRA_PAGER_INDEX, index))
        }
    }
}
