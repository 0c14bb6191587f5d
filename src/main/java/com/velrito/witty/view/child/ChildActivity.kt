/*
 * Hosts a three-page pager with one button per page; a click flips the button, shows that page and
 * switches which background is visible. The order of the fragment list fixes the indices the
 * buttons use: 0 is AgainstMouse, 1 is CatFriends and 2 is CatNest. A page-change listener hides
 * the foreground only on page 1, and back must be pressed twice within a second to leave.
 */
package com.velrito.witty.view.child

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.viewpager.widget.ViewPager
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.invisible
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.base.BaseFragmentPagerAdapter
import com.velrito.witty.view.child.againstMouse.AgainstMouse
import com.velrito.witty.view.child.catFriends.CatFriends
import com.velrito.witty.view.child.catNest.CatNest
import kotlinx.android.synthetic.main.activity_child.*
import org.greenrobot.eventbus.EventBus

class ChildActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    companion object {

        fun launch(context: Context) {
            context.startActivity(Intent(context, ChildActivity::class.java))
        }

    }

    private val fragments by lazy {
        listOf<BaseFragment>(
            AgainstMouse.newInstance(),
            CatFriends.newInstance(),
            CatNest.newInstance()
        )
    }

    private val adapter by lazy {
        BaseFragmentPagerAdapter(supportFragmentManager, fragments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child)
        fullscreen(true)

        // With three pages, a limit of 2 keeps every fragment alive from any page, so switching
        // pages never recreates one.
        view_pager.offscreenPageLimit = 2
        view_pager.adapter = adapter
        btn_against_mouse.run {
            click {
                // Spins the button half a turn around its vertical axis over 300 ms.
                ObjectAnimator.ofFloat(this, "rotationY", 0f, 180f).run {
                    duration = 300
                    start()
                }
                // A click while already on page 0 posts an event instead of switching pages.
                if (view_pager.currentItem == 0)
                    EventBus.getDefault().post(
                        Event("event_action_show_closest_lesson")
                    )
                else
                    view_pager.currentItem = 0
                bg_learn.visible()
                bg_friend.invisible()
                bg_nest.invisible()
            }
        }
        btn_cat_friends.run {
            click {
                ObjectAnimator.ofFloat(this, "rotationY", 0f, 180f).run {
                    duration = 300
                    start()
                }
                view_pager.currentItem = 1
                bg_learn.invisible()
                bg_friend.visible()
                bg_nest.invisible()
            }
        }
        btn_cat_nest.run {
            click {
                ObjectAnimator.ofFloat(this, "rotationY", 0f, 180f).run {
                    duration = 300
                    start()
                }
                view_pager.currentItem = 2
                bg_learn.invisible()
                bg_friend.invisible()
                bg_nest.visible()
            }
        }
        view_pager.addOnPageChangeListener(this)
    }

    /**
     * Holds the uptime in ms of the last two back presses, oldest first; both are zero before any
     * press.
     */
    private val mHits = arrayOf(0L, 0L)

    // Leaves only when back is pressed twice within one second
    private fun doubleBackExit() {
        // Moves the previous latest press into slot 0 before the new time is written into slot 1.
        System.arraycopy(mHits, 1, mHits, 0, mHits.size - 1)
        mHits[mHits.size - 1] = SystemClock.uptimeMillis()
        // Example: presses at 5000 and 5600 give 5000 >= 4600, so the activity exits. On the first
        // press slot 0 still holds 0, which fails the test once uptime exceeds one second, so the
        // toast shows instead.
        if (mHits[0] >= SystemClock.uptimeMillis() - 1000)
            super.onBackPressed()
        else
            toast("再按一次退出口才喵")
    }

    override fun onBackPressed() {
        doubleBackExit()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {

    }

    /**
     * Page 1 is shown without the foreground layer; every other page restores it, whether it was
     * reached by swipe or by button.
     */
    override fun onPageSelected(position: Int) {
        if (position == 1) foreground.invisible() else foreground.visible()
    }

}
