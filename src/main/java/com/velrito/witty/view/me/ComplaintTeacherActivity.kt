/*
 * Shows two complaint pages in a swipeable pager: the teacher complaint page first and the record
 * page second, with a tab bar bound to the pager. The fragments and adapter are built lazily, on
 * first use in initView. initListener then binds the tab bar to that pager, so the two steps must
 * run in this order.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.velrito.witty.R
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentPagerAdapter
import com.velrito.witty.view.me.fragment.ComplaintRecordFragment
import com.velrito.witty.view.me.fragment.ComplaintTeacherFragment
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyTabBar

class ComplaintTeacherActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, ComplaintTeacherActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * The list order sets the page index: 0 is the complaint page and 1 is the record list.
     */
    private val fragments: List<BaseFragment> by lazy {
        listOf(ComplaintTeacherFragment.newInstance(), ComplaintRecordFragment.newInstance())
    }
    /**
     * Being lazy, the adapter is built only when initView first reads it, with this activity's
     * fragment manager.
     */
    private val adapter: BaseFragmentPagerAdapter by lazy {
        BaseFragmentPagerAdapter(supportFragmentManager, fragments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_teacher)
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<ViewPager>(R.id.viewpager).setAdapter(adapter)
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        // initView has already set the adapter, so the tab bar is bound to a pager that already
        // has its two pages.
        findViewById<WittyTabBar>(R.id.tab_bar).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager))
    }

}
