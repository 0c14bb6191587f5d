/*
 * Shows a fixed list of six placeholder strings in a vertical RecyclerView, under a title bar
 * whose left button closes the screen. launch starts it, and onCreate sets the layout before
 * initView looks up and wires the views.
 */
package com.velrito.witty.view.me.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.toast
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.me.adapter.FeaturesAdapter
import com.velrito.witty.widget.TitleBar

class FeaturesActivity : BaseActivity() {

    /**
     * Created on first access in initView, so the same adapter instance receives both the click
     * listener and the data.
     */
    val adapter by lazy { FeaturesAdapter() }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, FeaturesActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_features)
        initView()
    }

    private fun initView() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        // Every item shows the same toast whatever its position, because all three lambda
        // arguments are ignored.
        adapter.setOnItemClickListener { _, _, _ ->
            toast("详情")
        }
        adapter.setList(arrayListOf("1","2","3","4","5","6"))
    }
}
