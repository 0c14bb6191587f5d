package com.velrito.witty.view.moment.fragment

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.PageResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChildMomentFragment.loadRefresh(apiResult: ApiResult<PageResult<Moment>>) = withContext(Dispatchers.Main) {
    val refreshLayout: SwipeRefreshLayout = view!!.findViewById(R.id.refresh_layout)
    refreshLayout.isRefreshing = false
    if (apiResult.isSuccess) {
        adapter.expandTextMomentIds.clear()
        val moments = apiResult.success?.data
        adapter.setList(moments)
        if (moments == null || moments.isEmpty()) {
            adapter.setEmptyView(emptyView)
        }
    } else {
        // A failed refresh keeps items already shown; a placeholder appears only when the list is
        // empty.
        if (adapter.itemCount == 0) {
            // Only a bad-network failure shows the error view; any other failure falls back to the
            // empty view.
            adapter.setEmptyView(if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView)
        }
    }
}
