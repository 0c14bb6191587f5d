/*
 * Shows the current child's owned avatar frames in a three-column grid and lets the user wear one
 * of them. onCreate sets up the layout, the per-item button handler and a decoration that labels
 * frames close to expiry, then calls onRefresh. onRefresh loads the frames, drops expired ones,
 * and either fills the adapter or shows an empty view. Wearing a frame goes through
 * familyManager.adornAvatar, and afterwards the affected rows are rebound.
 */
package com.velrito.witty.view.child.catNest

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.util.L
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.net.http.fillChildAvatarFrame
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.net.http.response.OwnedGoods
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.ChildDecorator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChildAvatarActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {

        private const val TAG = "ChildAvatarActivity"

        fun launch(context: Context) {
            context.startActivity(Intent(context, ChildAvatarActivity::class.java))
        }

    }

    /**
     * These views are looked up lazily inside the decorator, so they must not be read before
     * setContentView runs in onCreate.
     */
    private val list by lazy { findViewById<ChildDecorator>(R.id.decorator).findViewById<RecyclerView>(R.id.list) }
    private val card by lazy { findViewById<ChildDecorator>(R.id.decorator).findViewById<CardView>(R.id.card) }
    private val refresh by lazy { findViewById<ChildDecorator>(R.id.decorator).findViewById<SwipeRefreshLayout>(R.id.refresh) }
    internal val adapter = ChildAvatarAdapter()
    /**
     * Inflated once on first use and then reused for every empty result from onRefresh.
     */
    internal val emptyLayout by lazy {
        LayoutInflater.from(this).inflate(R.layout.loding_empty_view, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "暂无头像框，去使用小鱼干兑换吧~"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child_avatar)
        fullscreen(true)
        list.setPadding(list.paddingStart, dip(55), list.paddingEnd, list.paddingBottom)
        list.layoutManager = GridLayoutManager(this, 3)
        // Only the btn child reaches this listener, because the adapter registers that id; the
        // button of the worn frame is disabled by the adapter.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.btn) {
                @Suppress("UNCHECKED_CAST")
                val item = adapter.getItem(position) as? OwnedGoods<AvatarFrame> ?: return@setOnItemChildClickListener
                // position of the frame currently worn, so it can be refreshed as well
                val index = adapter.data.indexOfFirst {
                    (it as? OwnedGoods<*>)?.id == familyManager.currentChild?.childInfo?.frame?.id
                            && (it as? OwnedGoods<*>)?.isExpired() == false
                }
                // The index is found before adornAvatar runs, so it still points at the row shown
                // as worn. Rebinding that row and the clicked row lets the adapter's isApply check
                // move the worn state.
                showLoading()
                familyManager.adornAvatar(lifecycleScope, item) { success, msg ->
                    dismissLoading()
                    if (success) {
                        if (index >= 0) adapter.notifyItemChanged(index)
                        adapter.notifyItemChanged(position)
                    } else {
                        // On failure nothing is rebound, so every row keeps its earlier state.
                        L.e(TAG, "adornAvatar fail:msg=$msg")
                    }
                }
            }
        }
        // The lambda maps a position to a label or to null. Positions past the data, such as the
        // empty view, get no label.
        list.addItemDecoration(AvatarTipItemDecoration(this, 3, dip(20), Color.parseColor("#fff5f5f9")) {
            if (it < adapter.data.size) {
                adapter.getItem(it).target?.endTime?.run {
                    // Days left, as a Float. A frame ending 2.5 days ahead gives 2.5, which
                    // truncates to 2 and gets the first label. At 0.3 days it truncates to 0 and
                    // gets the near-expiry label. At 6 days it gets no label.
                    val day = (this - System.currentTimeMillis()) / (24 * 60 * 60 * 1000F)
                    // This check comes before toInt because a value such as -0.5 would otherwise
                    // truncate to 0 and match the near-expiry case.
                    if (day < 0) {
                        null
                    } else {
                        when (day.toInt()) {
                            in 1..4 -> "${day}天后过期"
                            0 -> "即将过期"
                            else -> null
                        }
                    }
                }
            } else null
        })
        list.adapter = adapter
        // Both the list and the card are stretched to full height after the adapter is attached.
        list.layoutParams = list.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        card.layoutParams = card.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        refresh.setOnRefreshListener(this)
        // The first load uses the same path as pull-to-refresh.
        onRefresh()
    }

    override fun onRefresh() {
        refresh.isRefreshing = true
        ApiHelper.INSTANCE.fillChildAvatarFrame(lifecycleScope) {
            // The callback switches to the main thread because it changes views.
            withContext(Dispatchers.Main) {
                refresh.isRefreshing = false
                // A null success and a list left empty after dropping expired frames both lead to
                // the empty view and a blank title.
                val frames = it.success?.filter { goods -> !goods.isExpired() }?.takeIf { goods -> goods.isNotEmpty() }
                if (frames != null) {
                    findViewById<ChildDecorator>(R.id.decorator).title = "${frames.size}个头像框"
                    adapter.setList(frames)
                } else {
                    adapter.setEmptyView(emptyLayout)
                    findViewById<ChildDecorator>(R.id.decorator).title = ""
                }
            }
        }
    }

}
