/*
 * Shows two grids of exchangeable goods, avatar frames and medals, loaded together in one request
 * and refreshed by swipe. Tapping an item in either grid opens a confirmation dialog, and
 * confirming calls walletManager.exchangeGoods with kind 1 for avatars or 0 for medals. The result
 * goes back to the adapter through its callback. The title bar's right button opens
 * FishRecordActivity.
 */
package com.velrito.witty.view.child.catNest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getExchangeGoods
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.child.adapter.FishAvatarAdapter
import com.velrito.witty.view.child.adapter.FishMedalAdapter
import com.velrito.witty.view.dialog.ChildDialog
import com.velrito.witty.widget.ChildTitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * The activity is its own refresh listener, so the first load and every pull-to-refresh run
 * through onRefresh.
 */
class FishActivity: BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, FishActivity::class.java))
        }
    }

    val avatarAdapter: FishAvatarAdapter by lazy { // 头像
        // The adapter hands over the tapped model and a callback; nothing is exchanged until the
        // dialog is confirmed.
        FishAvatarAdapter {_, model, callback ->
            val dialog = ChildDialog()
            dialog.titleStr = "提示"
            dialog.contentStr = "确定兑换吗?"
            dialog.confirmStr = "确定"
            dialog.cancelStr = "取消"
            dialog.onConfirm = {
                showLoading()
                walletManager.exchangeGoods(lifecycleScope, model.id, 1){ success, errorMsg ->
                    dismissLoading()
                    toast(if (success) { "兑换成功" }else{ errorMsg ?: "兑换失败"})
                    // Passes the outcome back so the adapter can react to the exchange.
                    callback(success)
                }
            }
            dialog.show(supportFragmentManager, "avatar")
        }
    }

    val medalAdapter: FishMedalAdapter by lazy { // 勋章
        FishMedalAdapter {_, model, callback ->
            val dialog = ChildDialog()
            dialog.titleStr = "提示"
            dialog.contentStr = "确定兑换吗?"
            dialog.confirmStr = "确定"
            dialog.cancelStr = "取消"
            dialog.onConfirm = {
                showLoading()
                walletManager.exchangeGoods(lifecycleScope, model.id, 0){ success, errorMsg ->
                    dismissLoading()
                    // Posted after every medal exchange attempt, whether it succeeded or failed,
                    // and before the toast.
                    EventBus.getDefault().post(Event("event_current_child_changed"))
                    toast(if (success) { "兑换成功" }else{ errorMsg ?: "兑换失败"})
                    callback(success)
                }
            }
            dialog.show(supportFragmentManager, "avatar")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fish)
        fullscreen(true)

        val titleBar = findViewById<ChildTitleBar>(R.id.title_bar)
        titleBar.setRightClickListener { // 抓鱼记录
            val intent = Intent(this, FishRecordActivity::class.java)
            startActivity(intent)
        }

        val rvAvatar = findViewById<RecyclerView>(R.id.list)
        // Three fixed columns; with vertical scrolling disabled, the grid does not scroll its
        // items on its own.
        rvAvatar.layoutManager = object : GridLayoutManager(this, 3, RecyclerView.VERTICAL, false){
            override fun canScrollVertically(): Boolean = false
        }
        rvAvatar.adapter = avatarAdapter

        val rvMedal = findViewById<RecyclerView>(R.id.list_medal)
        rvMedal.layoutManager = object : GridLayoutManager(this, 3, RecyclerView.VERTICAL, false){
            override fun canScrollVertically(): Boolean = false
        }
        rvMedal.adapter = medalAdapter

        val layout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        layout.setOnRefreshListener(this)

        // The refresh listener only fires on a user pull, so the initial load calls onRefresh
        // directly.
        onRefresh()
    }

    override fun onRefresh() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // The spinner is set on by hand because a programmatic call does not show it.
        layout.isRefreshing = true
        ApiHelper.INSTANCE.getExchangeGoods(lifecycleScope) { result ->
            withContext(Dispatchers.Main) {
                // The spinner is cleared before branching, so it stops on both success and
                // failure.
                findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                if (result.isSuccess) {
                    val data = result.success
                    // A successful result with null data leaves both grids unchanged.
                    if (data != null) {
                        val avatarFraemes = data.avatarFrames
                        // Each list is handled on its own, so an empty avatar list does not stop
                        // the medals from filling.
                        if (avatarFraemes.isNullOrEmpty()) {
                            avatarAdapter.setEmptyView(R.layout.loding_empty_view)
                        }else{
                            avatarAdapter.setList(avatarFraemes)
                        }
                        val medals = data.medals
                        if (medals.isNullOrEmpty()) {
                            medalAdapter.setEmptyView(R.layout.loding_empty_view)
                        }else{
                            medalAdapter.setList(medals)
                        }
                    }
                } else {
                    // On a failed request, both grids get the empty view.
                    medalAdapter.setEmptyView(R.layout.loding_empty_view)
                    avatarAdapter.setEmptyView(R.layout.loding_empty_view)
                }
            }
        }
    }
}
