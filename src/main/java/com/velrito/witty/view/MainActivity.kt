/*
 * Hosts the main screen: a NavigationBar whose index changes drive NavController destinations, and
 * a login overlay shown while no account is signed in. The starting tab comes from saved state if
 * present, else from the launch intent, and onSaveInstanceState writes it back. Tapping the tab
 * already shown posts a refresh event instead of navigating. EventBus events, received only
 * between onResume and onPause, switch tabs or reset after logout. Back must be pressed twice
 * within one second to leave.
 */
package com.velrito.witty.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.login.LoginActivity
import com.velrito.witty.widget.NavigationBar
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(), NavigationBar.OnNavIndexChangedListener, NavigationBar.OnClickNavBarInterceptor {

    companion object {
        const val EVENT_GO_TO_MOMENT = "event_go_to_moment"
        const val EVENT_GO_TO_CURRICULUM = "event_go_to_curriculum"
        const val EVENT_REFRESH_FRAGMENT = "event_refresh_fragment"

        private const val EXTRA_NAV_INDEX = "extra_nav_index"

        /**
         * Starts this screen on the given tab index; the default 0 maps to the home destination in
         * onNavIndexChanged.
         */
        fun launch(context: Context, index: Int = 0) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_NAV_INDEX, index)
            context.startActivity(intent)
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP finishes any activities stacked above an existing instance of
         * this screen; index 0 starts on the first tab.
         */
        fun launchUnLogin(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra(EXTRA_NAV_INDEX, 0)
            context.startActivity(intent)
        }
    }

    private lateinit var navController: NavController

    /**
     * Uptime stamps of the last two back presses, oldest first; both are zero until back is
     * pressed.
     */
    private val mHits = arrayOf(0L, 0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fullscreen(true)

        // Saved state wins over the intent, so a recreated activity keeps the tab it was on.
        val index = savedInstanceState?.getInt(EXTRA_NAV_INDEX, 0) ?: intent.getIntExtra(EXTRA_NAV_INDEX, 0)

        navController = findNavController(R.id.nav_host_fragment)
        // The listeners are registered before index is assigned, so any callback from that
        // assignment reaches onNavIndexChanged.
        findViewById<NavigationBar>(R.id.nav_bar).setOnNavIndexChangedListener(this)
        findViewById<NavigationBar>(R.id.nav_bar).setOnClickNavBarInterceptor(this)
        findViewById<NavigationBar>(R.id.nav_bar).index = index

        initView()
        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_NAV_INDEX, findViewById<NavigationBar>(R.id.nav_bar).index)
    }

    private fun initView() {
        // With no current account, the login layout and shadow cover the screen; otherwise both
        // are removed from layout.
        if (accountManager.currentAccount == null) {
            findViewById<WittyLayout>(R.id.layout_login).visible()
            findViewById<View>(R.id.shadow_view).visible()
        } else {
            findViewById<WittyLayout>(R.id.layout_login).gone()
            findViewById<View>(R.id.shadow_view).gone()
        }
    }

    private fun initListener() {
        // An empty click listener makes the overlay consume taps, so views underneath cannot be
        // touched.
        findViewById<WittyLayout>(R.id.layout_login).setOnClickListener { }
        findViewById<WittyButton>(R.id.btn_login).setOnClickListener {
            LoginActivity.launch(this@MainActivity)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-checks login when an existing instance receives a new intent.
        initView()
    }

    /**
     * Returns true to stop the bar handling a tap on the tab already shown, and posts
     * EVENT_REFRESH_FRAGMENT with that tab's fragment name instead. For example, tapping index 2
     * while on 2 posts "MomentFragment". Taps on other tabs return false, leaving the bar to
     * handle them.
     */
    override fun onClickNavBarIntercept(index: Int): Boolean {
        val currentIndex = findViewById<NavigationBar>(R.id.nav_bar).index
        if (currentIndex == index) {
            val key: String? = when (index) {
                0 -> "HomeFragment"
                1 -> "CurriculumFragment"
                2 -> "MomentFragment"
                3 -> "MeFragment"
                else -> null
            }
            if (!key.isNullOrEmpty()) {
                EventBus.getDefault().post(Event(EVENT_REFRESH_FRAGMENT, key))
            }
            return true
        }
        return false
    }

    override fun onNavIndexChanged(index: Int) {
        // Indexes outside 0 to 3 navigate nowhere.
        when (index) {
            0 -> {
                navController.navigate(R.id.action_to_homeFragment)
            }
            1 -> {
                navController.navigate(R.id.action_to_curriculumFragment)
            }
            2 -> {
                navController.navigate(R.id.action_to_momentFragment)
            }
            3 -> {
                navController.navigate(R.id.action_to_meFragment)
            }
        }
    }

    /**
     * 切换指定页面
     * @param index 页面id
     * @param event 是否需要发送eventbus事件
     */
    fun clickNav(index: Int, event: Event? = null) {
        findViewById<NavigationBar>(R.id.nav_bar).index = index
        // The event is posted sticky, so a subscriber that registers later still receives it.
        if (event != null) {
            EventBus.getDefault().postSticky(event)
        }
    }

    private fun doubleBackExit() {
        // 双击退出
        System.arraycopy(mHits, 1, mHits, 0, mHits.size - 1)
        mHits[mHits.size - 1] = SystemClock.uptimeMillis()
        if (mHits[0] >= SystemClock.uptimeMillis() - 1000) {
            super.onBackPressed()
        } else {
            toast("再按一次退出口才喵")
        }
    }

    override fun onBackPressed() {
        doubleBackExit()
    }

    override fun onResume() {
        super.onResume()
        // Events posted while paused are missed unless sticky; sticky ones are replayed on
        // register, which is why each handled case below removes its event.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Being sticky, this also receives the latest sticky Event as soon as the activity registers,
     * so a tab-switch request posted while paused is still applied on resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_logout" -> {
                clickNav(0)
                initView()
                EventBus.getDefault().removeStickyEvent(event)
            }
            EVENT_GO_TO_MOMENT -> {
                // obj1 picks the sub-page, defaulting to 0, and is forwarded as a sticky pager
                // event while the bar switches to tab 2.
                val index = event.obj1 ?: 0
                clickNav(2, Event("event_change_moment_pager", index))
                EventBus.getDefault().removeStickyEvent(event)
            }
            EVENT_GO_TO_CURRICULUM -> {
                val index = event.obj1 ?: 0
                clickNav(1, Event("event_change_curriculum_pager", index))
                EventBus.getDefault().removeStickyEvent(event)
            }
        }
    }

}
