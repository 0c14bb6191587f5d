/*
 * Applies one load-more page to the fragment's adapter on the main thread. On success it advances
 * the page index, appends the items and tells the load-more module whether more may follow. On
 * failure it marks the load as failed.
 */
package com.velrito.witty.view.moment.fragment

import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.response.PageResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChildMomentFragment.onLoadMoreResult(apiResult: ApiResult<PageResult<MomentModel>>) {
    withContext(Dispatchers.Main) {
        if (apiResult.isSuccess) {
            // The index advances on every success, including an empty or null page.
            pageIndex++
            val data: PageResult<MomentModel>? = apiResult.success
            val list = data?.data
            if (list.isNullOrEmpty()) {
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                adapter.addData(list)
                // A short page counts as the last one: 3 items end loading, while 5 allow another
                // request.
                if (list.size < 5) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        } else {
            adapter.loadMoreModule.loadMoreFail()
        }
    }
}
