/*
 * Shows the user's wallet balances, coin and feed read from walletManager, above a list of
 * exchange rows and a header of exchange buttons. onCreate sets the layout, fills the balances and
 * list in initView, wires the title bar, recharge, record and row buttons in initListener, and
 * only then registers with EventBus. Each wallet change event rewrites both balance labels with
 * the same text format initView uses. onDestroy unregisters, so events stop reaching the finished
 * screen.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 兑换小鱼干
 */
class CatExchangeActivity : BaseActivity() {

    companion object {
    
        /**
         * Sends an Intent with no extras, so the screen builds everything from walletManager when
         * it opens.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, CatExchangeActivity::class.java))
        }
        
    }



    /**
     * Inflated on first use in initView; the three header buttons pass the fixed feed amounts 10,
     * 50 and 100 to exchangeFish.
     */
    private val headerView by lazy { 
        View.inflate(this, R.layout.item_cat_exchange_header, null).apply { 
            findViewById<WittyButton>(R.id.btn_exchange_1).setOnClickListener { 
                exchangeFish(10)
            }
            findViewById<WittyButton>(R.id.btn_exchange_2).setOnClickListener { 
                exchangeFish(50)
            }
            findViewById<WittyButton>(R.id.btn_exchange_3).setOnClickListener { 
                exchangeFish(100)
            }
        }
    }
    /**
     * Lazy, so one DataAdapter is created per activity and reused by initView and initListener.
     */
    private val adapter by lazy { DataAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cat_exchange)
        
        initView()
        initListener()
        // Registration comes after the views are set up, so a main-thread event always finds the
        // balance labels in place.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    
    private fun initView() {
        // Balances are read once here; later changes arrive only through onEventBus.
        findViewById<TextView>(R.id.tv_cat_num).text = "我的喵饼：" + walletManager.getWallet().coin.toString()
        findViewById<TextView>(R.id.tv_fish_num).text = "小鱼干：" + walletManager.getWallet().feed.toString()
        
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // 关闭默认动画
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        // Adding the header before the data keeps it above the three rows.
        adapter.addHeaderView(headerView)

        // Three string items, each bound through DataAdapter to the item_cat_exchange layout.
        adapter.addData(arrayListOf("1", "2", "3"))
        
    }
    
    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { 
            finish()
        }
        
        findViewById<WittyButton>(R.id.btn_recharge).setOnClickListener { 
            RechargeCatActivity.launch(this)
        }
        
        // The id must be registered before the child click listener receives taps on that view.
        adapter.addChildClickViewIds(R.id.btn_exchange)
        adapter.setOnItemChildClickListener { _, view, position ->
            when(view.id) {
                R.id.btn_exchange -> { 
                    toast("兑换")
                }
            }
        }
        
        findViewById<TextView>(R.id.tv_record1).setOnClickListener { 
            ExchangeRecordActivity.launch(this)
        }
        
        // Both record labels open the same ExchangeRecordActivity.
        findViewById<TextView>(R.id.tv_record2).setOnClickListener { 
            ExchangeRecordActivity.launch(this)
        }
    }
    
    /**
     * 兑换小鱼干
     */
    private fun exchangeFish(feedNum: Int) {
        
    }
    
    /**
     * MAIN thread mode lets the handler write to views directly; actions other than the wallet
     * change are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when(event.action) {
            "event_wallet_changed" -> { 
                findViewById<TextView>(R.id.tv_cat_num).text = "我的喵饼：" + walletManager.getWallet().coin.toString()
                findViewById<TextView>(R.id.tv_fish_num).text = "小鱼干：" + walletManager.getWallet().feed.toString()
            }
        }
    }    
    
    /**
     * An inner class, so it can reach the activity's members.
     */
    inner class DataAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_cat_exchange) { 
        override fun convert(holder: BaseViewHolder, item: String) {

        }
    }
    
}
