/*
 * Shows coupons as two swipeable pages in a horizontal ViewPager2, with a tab bar linked to the
 * pager and a title-bar button that closes the screen. Each page is a CouponListFragment built
 * from one Boolean item of the pager adapter. launch is the entry point and passes no extras.
 */
package com.velrito.witty.view.me.coupon

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.velrito.witty.R
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragmentAdapter
import com.velrito.witty.view.me.coupon.fragment.CouponListFragment
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyTabBar

/**
 * 描述：我的优惠券界面
 */
class CouponActivity : BaseActivity() {

    /**
     * Built on first use in initView, once the activity's fragment manager and lifecycle exist.
     */
    private val pagerAdapter by lazy { MyPagerAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<ViewPager2>(R.id.viewpager).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        findViewById<ViewPager2>(R.id.viewpager).adapter = pagerAdapter
        // Two items give two pages: page 0 receives true and page 1 receives false, passed
        // unchanged to CouponListFragment.newInstance.
        pagerAdapter.addAll(arrayListOf(true, false))
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        // This runs after initView, so the pager already has its adapter and both items when the
        // tabs are linked.
        findViewById<WittyTabBar>(R.id.tab_bar).setupWithViewPager2(findViewById<ViewPager2>(R.id.viewpager))
    }

    inner class MyPagerAdapter : BaseFragmentAdapter<Boolean>(supportFragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment = CouponListFragment.newInstance(getItem(position))
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, CouponActivity::class.java))
        }
    }
}
