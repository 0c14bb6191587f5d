/*
 * Shows a feed of moments in a ViewPager2, fetched through a MomentLoader passed in the fragment
 * arguments. onViewCreated sets up the pager and swipe-to-refresh, then calls onRefresh to load
 * the first page. Each time the last item is selected, loadMore asks for the next page. pageIndex
 * and adapter.loop are shared between refresh and load-more: refresh resets both, and either path
 * sets loop to true once a page comes back short or fails.
 */
package com.velrito.witty.view.child.catFriends.moment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.common.util.L
import kotlinx.android.synthetic.main.fragment_baby_moment.*

class BabyMomentFragment : Fragment(R.layout.fragment_baby_moment), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private val TAG = BabyMomentFragment::class.java.simpleName
        private const val PAGE_COUNT = 10
        private const val KEY_LOADER = "loader"
        /**
         * Build the fragment with this method, because onCreate reads the loader back from the
         * arguments under KEY_LOADER.
         */
        fun create(loader: MomentLoader): BabyMomentFragment {
            val f = BabyMomentFragment()
            val b = Bundle()
            b.putSerializable(KEY_LOADER, loader)
            f.arguments = b
            return f
        }
    }

    private val adapter by lazy {
        BabyMomentAdapter(mutableListOf(), childFragmentManager, lifecycle)
    }
    private lateinit var loader: MomentLoader
    // Refresh always loads page 1, and loadMore pre-increments this value, so the first load-more
    // asks for page 2.
    private var pageIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments are missing, the cast of null to the non-null MomentLoader throws.
        loader = arguments?.getSerializable(KEY_LOADER) as MomentLoader
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycleSize()
        list.offscreenPageLimit = 1
        list.adapter = adapter
        list.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // With 10 items loaded, selecting position 9 triggers a request for the next page.
                if (position == adapter.itemCount - 1) {
                    loadMore()
                }
            }
        })
        refresh.setOnRefreshListener(this)
        onRefresh()
    }

    private fun setupRecycleSize() {
        // todo 强制修改list的recyclerview属性
        try {
            // Uses reflection to reach ViewPager2's private inner RecyclerView; if it fails, the
            // error is only logged and the pager keeps its default caching.
            val f = list.javaClass.getDeclaredField("mRecyclerView")
            f.isAccessible = true
            val re = f.get(list) as RecyclerView
            re.setItemViewCacheSize(1)
            // A maximum of 0 means no recycled views of type 0 are kept in the pool.
            re.recycledViewPool.setMaxRecycledViews(0, 0)
        } catch (e: Exception) {
            L.e(TAG, "fail to run setupRecycleSize", e)
        }
    }

    private fun loadMore() {
        loader.loadMore(lifecycleScope, ++pageIndex, PAGE_COUNT) { success, data, _ ->
            if (success && !data.isNullOrEmpty()) {
                adapter.addAll(data)
            }
            // A failure, or a page shorter than PAGE_COUNT (for example 7 of 10), is taken as the
            // end of the data, so loop is turned on.
            if (!success || data == null || data.size < PAGE_COUNT) {
                adapter.loop = true
            }
        }
    }

    override fun onRefresh() {
        refresh.isRefreshing = true
        pageIndex = 1
        adapter.loop = false//刷新的时候禁止循环滚动
        loader.refresh(lifecycleScope, PAGE_COUNT) { success, data, msg ->
            refresh.isRefreshing = false
            if (success) {
                // An empty result is turned into null so that it shows the empty view, the same as
                // missing data.
                val list = data?.ifEmpty { null }
                if (list != null) {
                    adapter.setList(list)
                    empty.gone()
                } else {
                    empty.visible()
                }
            } else {
                L.e(TAG, "获取moment失败------loader=$loader,msg=$msg")
                requireContext().toast("加载失败")
                empty.visible()
            }
            // The same end-of-data test as in loadMore, so a first page of fewer than 10 items
            // enables loop right away.
            if (!success || data == null || data.size < PAGE_COUNT) {
                adapter.loop = true
            }
        }
    }
}
