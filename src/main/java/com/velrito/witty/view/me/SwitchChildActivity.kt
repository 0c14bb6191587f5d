/*
 * Lists the children of the user's families, lets the user pick which child is current, unbind a
 * child by swiping its row, or open the add-child screen. The list first shows what familyManager
 * already holds, then is redrawn after each fetch from familyManager. Row taps and unbind requests
 * come back from the adapter into switchChild and unbindChild, which call familyManager and either
 * close the screen, roll the selection back or drop the row. Events from EventBus keep the list
 * current while the screen is open.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.me.adapter.SwitchChildAdapter
import com.velrito.witty.widget.SwipeItemTouchListener
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SwitchChildActivity : BaseActivity() {

    // 侧滑
    private val itemTouchListener by lazy {
        // Both this listener and the adapter are lazy, so either can be created first; swipe
        // progress in onSwipe is ignored.
        SwipeItemTouchListener(this, object : SwipeItemTouchListener.OnSwipeListener {
            override fun canSwipe(position: Int): Boolean {
                val item = adapter.getItem(position)
                // 1、当前选中宝贝不能侧滑
                // 2、isMyChild 为 true 的宝贝不能侧滑
                return if (adapter.selectChild?.id == item.id || familyManager.isMyChild(item)) {
                    false
                } else {
                    true
                }
            }

            override fun onSwipe(position: Int, fraction: Float) {
            }
        })
    }
    internal val adapter by lazy {
        // The adapter passes switches as a new and an old position and unbind requests as the
        // child itself; both go to the methods below.
        SwitchChildAdapter({ newPosition, oldPosition ->
            switchChild(newPosition, oldPosition)
        }) {
            unbindChild(it)
        }
    }


    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, SwitchChildActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_child)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, the notifyItemChanged calls in switchChild redraw rows at once,
        // without change animations.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(itemTouchListener)
        initListener()
        loadRefresh()
        // Registered here and unregistered in onDestroy, so events reach only a live screen.
        EventBus.getDefault().register(this)
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).apply {
            setLeftClickListener {
                finish()
            }
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }

        findViewById<WittyButton>(R.id.btn_add).setOnClickListener {
            val myFamily = familyManager.myFamily
            // The limit of five is checked only when myFamily is known; with no family the add
            // screen opens without a check.
            if (myFamily != null && myFamily.children.size >= 5) {
                toast("一个家庭最多只能添加" + 5 + "个孩子")
                return@setOnClickListener
            }
            AddChildActivity.launch(this)
        }
    }

    private fun loadRefresh() {
        // Shows the children already held locally at once; the callback ignores the fetch result
        // and redraws from familyManager either way.
        adapter.reset(familyManager.allChildren())
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        familyManager.getAllFamilies(lifecycleScope) { _, _ ->
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            adapter.reset(familyManager.allChildren())
        }
    }

    internal fun switchChild(newPosition: Int, oldPosition: Int) {
        // Works from adapter.selectChild; when it is null nothing happens and no loading is shown.
        adapter.selectChild?.run {
            showLoading()
            familyManager.switchChild(lifecycleScope, this) { result, errMsg ->
                dismissLoading()
                if (result) {
                    this@SwitchChildActivity.toast("切换宝贝成功")
                    finish()
                } else {
                    // Rolls the selection back. For example, with old 2 and new 0, item 2 is
                    // selected again and rows 2 and 0 are redrawn; with old -1 the selection is
                    // cleared.
                    if (oldPosition >= 0) {
                        adapter.selectChild = adapter.getItem(oldPosition)
                        adapter.notifyItemChanged(oldPosition)
                    } else {
                        adapter.selectChild = null
                    }
                    if (newPosition >= 0) {
                        adapter.notifyItemChanged(newPosition)
                    }
                    this@SwitchChildActivity.toast(errMsg ?: "切换宝贝失败")
                }
            }
        }
    }

    internal fun unbindChild(child: AccountModel) {
        // Closes the swiped row before the request, so the row is not left open behind the loading
        // view.
        itemTouchListener.performCollapse()
        showLoading()
        familyManager.unbindChild(lifecycleScope, child) { result, errMsg ->
            dismissLoading()
            if (result) {
                // The row is removed only on success, so after a failed unbind the child stays in
                // the list.
                adapter.remove(child)
                this@SwitchChildActivity.toast("解除关联成功")
            } else {
                this@SwitchChildActivity.toast(errMsg ?: "解除关联失败")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Any change to family info reloads the whole list. A new family list (synced, left, made)
        // is shown as it is, without another fetch: the fetch itself posts that event.
        when (event.action) {
            "event_family_info_changed" -> {
                loadRefresh()
            }
            "event_family_list_changed" -> {
                adapter.reset(familyManager.allChildren())
            }
        }
    }
}
