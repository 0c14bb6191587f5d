/*
 * Loads courses through getTeachCourses into a pull-to-refresh list and opens
 * ComplaintTeacherListActivity for the tapped course. onViewCreated sets up the list and its
 * listeners, then starts the first load. Pull-to-refresh and the error view's retry button also
 * call loadRefresh. The request result is handled on the main thread, which fills the adapter or
 * swaps in a lazily inflated placeholder as its empty view.
 */
package com.velrito.witty.view.me.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getTeachCourses
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.me.ComplaintTeacherListActivity
import com.velrito.witty.view.me.adapter.ComplaintsTeacherAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.android.synthetic.main.fragment_complaint_teacher.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 投诉老师列表界面
 */
class ComplaintTeacherFragment : BaseFragment(R.layout.fragment_complaint_teacher) {

    private val adapter: ComplaintsTeacherAdapter by lazy {
        ComplaintsTeacherAdapter()
    }

    /**
     * Needs an attached context on first use; it is shown both for an empty result and for
     * failures other than a network error.
     */
    private val emptyView: View by lazy {
        View.inflate(requireContext(), R.layout.loding_empty_view, null)
    }

    /**
     * The retry button reruns the same load as pull-to-refresh, so this view only needs to exist
     * when a network failure occurs.
     */
    private val errorView: View by lazy {
        View.inflate(requireContext(), R.layout.loding_error_view, null).apply {
            findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
                loadRefresh()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
        loadRefresh()
    }

    private fun initView(view: View) {
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
    }

    private fun initListener() {
        refresh_layout.setOnRefreshListener {
            loadRefresh()
        }
        // Items with a null uniqueId are ignored; a missing course name or intro is passed as an
        // empty string.
        adapter.setOnItemClickListener { _, view, position ->
            val item = adapter.getItem(position)
            val uniqueId = item.uniqueId
            if (uniqueId != null) {
                ComplaintTeacherListActivity.launch(
                    requireContext(),
                    uniqueId,
                    item.course?.name ?: "",
                    item.course?.intro ?: ""
                )
            }
        }
    }

    /**
     * The spinner is switched on before the request and off in the callback, on the main thread,
     * whatever the outcome.
     */
    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        ApiHelper.INSTANCE.getTeachCourses(lifecycleScope) {
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                if (it.isSuccess) {
                    val data = it.success
                    adapter.setList(data)
                    // The placeholder is set only when the result has no items.
                    if (data.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    if (adapter.itemCount == 0) { // 没有数据展示的时候才显示错误
                        adapter.setEmptyView(
                            when (it.failure?.code) {
                                ApiError.BAD_NETWORK.code -> {
                                    errorView
                                }
                                else -> {
                                    emptyView
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    companion object {

        private const val TAG = "ComplaintTeacherFragment"

        /**
         * Takes no arguments, and the fragment reads none.
         */
        @JvmStatic
        fun newInstance(): ComplaintTeacherFragment {
            return ComplaintTeacherFragment()
        }

    }
}
