/*
 * Shows the medal screen as a leaderboard list above a three-column grid of the child's medals.
 * Both lists are filled by one fillChildMedal request, which runs once on create and again on each
 * pull-to-refresh. The result handler switches to the main thread and passes at most five ranking
 * entries to medalRankingAdapter. It gives myMedalAdapter a mixed list: owned medals, then a
 * String header, then unowned medals. On a null success, both lists show the empty layout and the
 * count text is hidden.
 */
package com.velrito.witty.view.child.catNest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.sp
import com.velrito.witty.common.ext.visible
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.fillChildMedal
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.ChildDecorator
import com.velrito.witty.widget.ChildTitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MedalActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {

        fun launch(context: Context) {
            context.startActivity(Intent(context, MedalActivity::class.java))
        }

    }

    /**
     * Lazy lookup inside the decorator view, so it must not be touched before setContentView in
     * onCreate has run.
     */
    private val myMedalList: RecyclerView by lazy {
        findViewById<ChildDecorator>(R.id.decorator).findViewById(R.id.my_medal_list)
    }
    private val countOverView: TextView by lazy {
        findViewById<ChildDecorator>(R.id.decorator).findViewById(R.id.count_overview)
    }
    private val medalRankingAdapter = MedalRankingAdapter()
    private val myMedalAdapter = MyMedalAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medal)
        fullscreen(true)
        findViewById<ChildTitleBar>(R.id.title_bar).setRightClickListener {
            startActivity(Intent(this, MedalRecordActivity::class.java))
        }
        findViewById<RecyclerView>(R.id.medal_ranking).apply {
            layoutManager = LinearLayoutManager(this@MedalActivity)
            adapter = medalRankingAdapter
        }
        myMedalList.apply {
            // The grid has three columns; the lookup below gives any String item all three spans,
            // so the header row sits alone while each medal takes one cell.
            layoutManager = GridLayoutManager(this@MedalActivity, 3).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Example: with 4 owned and 2 unowned medals, positions 0 to 3 take span
                        // 1, position 4 is the header with span 3, and positions 5 and 6 take span
                        // 1.
                        val typeOfItem: Any? = myMedalAdapter.getItem(position)
                        return if (typeOfItem is String) 3 else 1
                    }
                }
            }
            adapter = myMedalAdapter
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // The first load is started by code rather than by a swipe, so onRefresh turns the spinner
        // on itself.
        onRefresh()

    }

    override fun onRefresh() {
        // A direct call does not show the indicator, so it is set here; during a swipe it is
        // already true.
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        // The callback leaves the main thread, so every view update below is wrapped in
        // withContext(Dispatchers.Main).
        ApiHelper.INSTANCE.fillChildMedal(lifecycleScope) { r ->
            withContext(Dispatchers.Main) {
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                r.success?.let {
                    // Extra entries beyond the first five are dropped, so the leaderboard shows at
                    // most five rows.
                    val rank = it.rank.take(5)
                    if (rank.isNotEmpty()) {
                        medalRankingAdapter.setList(rank)
                    } else {
                        medalRankingAdapter.setEmptyView(R.layout.loding_empty_view)
                    }
                    // Capacity covers both medal lists; the header adds one more item, and
                    // ArrayList grows to fit it.
                    val medalList = ArrayList<Any>(it.ownedMedals.size + it.unownedMedals.size)
                    medalList.addAll(it.ownedMedals)
                    // The header and the unowned section are added only when unowned medals exist,
                    // so no header row appears for zero.
                    if (it.unownedMedals.isNotEmpty()) {
                        medalList.add("待获得${it.unownedMedals.size}枚")
                        medalList.addAll(it.unownedMedals)
                    }
                    // The list is empty only when there are no owned and no unowned medals.
                    if (medalList.isNotEmpty()) {
                        countOverView.visible()
                        // Span 0 to length-1 enlarges the digits to 26sp and leaves the
                        // one-character suffix at default size; for example, 12 owned gives a
                        // three-character string spanned 0 to 2.
                        val countStr = "${it.ownedMedals.size}枚"
                        val spanStr = SpannableString(countStr).apply {
                            setSpan(
                                AbsoluteSizeSpan(sp(26)), 0, length - 1,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )

                        }
                        countOverView.text = spanStr
                        myMedalAdapter.setList(medalList)
                    } else {
                        countOverView.gone()
                        myMedalAdapter.setEmptyView(R.layout.loding_empty_view)
                    }
                } ?: run {
                    medalRankingAdapter.setEmptyView(R.layout.loding_empty_view)
                    myMedalAdapter.setEmptyView(R.layout.loding_empty_view)
                    countOverView.gone()
                }
            }
        }
    }
}
