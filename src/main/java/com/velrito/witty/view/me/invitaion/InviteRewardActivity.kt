/*
 * Shows the invitation reward screen, with three invitation fragments placed in a tabbed view
 * pager and a title bar whose buttons close the screen or open a rich text dialog. The fragment
 * list and the pager adapter are both built lazily, on their first access in initView. That access
 * comes after the layout is set, so the order of steps in onCreate matters.
 */
package com.velrito.witty.view.me.invitaion

import android.content.Intent
import android.os.Bundle
import com.velrito.witty.R
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentPagerAdapter
import com.velrito.witty.view.dialog.RichTextDialog
import com.velrito.witty.view.me.invitaion.fragment.InvitationDetailsFragment
import com.velrito.witty.view.me.invitaion.fragment.InvitationFragment
import com.velrito.witty.view.me.invitaion.fragment.InvitationListFragment
import kotlinx.android.synthetic.main.activity_invite_reward.*
import android.content.Context

/**
 * Description : 邀请奖励页面
 *
 */
class InviteRewardActivity : BaseActivity() {

    companion object {
        /**
         * Starts the screen from any Context without extras, so the screen needs no arguments from
         * its caller.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, InviteRewardActivity::class.java))
        }
    }

    // Fragment 数组
    private val fragments: List<BaseFragment> by lazy {
        // The list order fixes the pager positions 0 to 2. Being lazy, the list is built once per
        // activity instance.
        listOf(
            InvitationFragment.newInstance(),
            InvitationDetailsFragment.newInstance(),
            InvitationListFragment.newInstance()
        )
    }
    private val adapter: BaseFragmentPagerAdapter by lazy {
        BaseFragmentPagerAdapter(supportFragmentManager, fragments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initView, because the synthetic view references resolve against this
        // layout.
        setContentView(R.layout.activity_invite_reward)

        initView()
        initListener()
    }

    private fun initView() {
        // With three pages and a limit of 2, page 0 keeps pages 1 and 2 alive, so switching tabs
        // does not recreate any fragment view.
        viewpager.offscreenPageLimit = 2
        viewpager.adapter = adapter
        tabBar.setupWithViewPager(viewpager)

    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }

        title_bar.setRightClickListener { view ->
            view.repeatClickLock()
            RichTextDialog(this)
                .setContentUrl("https://www.policy-host.example/dist/cdn/policy/app/5.html")
                .show()
        }

    }

}
