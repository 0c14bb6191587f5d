/*
 * Fetches moments through getChildMoments in pages and delivers each result to the callback on the
 * main dispatcher, in the same way as LoadByTeacher.
 */
package com.velrito.witty.view.child.catFriends.moment

import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getChildMoments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MyMomentLoader : MomentLoader {
    override fun refresh(scope: CoroutineScope, count: Int, callback: ((Boolean, List<MomentModel>?, String?) -> Unit)?) {
        // Refresh pins the page to 1, while loadMore passes the caller's pageIndex through
        // unchanged.
        ApiHelper.INSTANCE.getChildMoments(scope, 1, count) { result ->
            withContext(Dispatchers.Main) {
                callback?.invoke(result.isSuccess, result.success?.data, result.failure?.localizedDescription)
            }
        }
    }

    override fun loadMore(scope: CoroutineScope, pageIndex: Int, count: Int, callback: ((Boolean, List<MomentModel>?, String?) -> Unit)?) {
        ApiHelper.INSTANCE.getChildMoments(scope, pageIndex, count) { result ->
            withContext(Dispatchers.Main) {
                // Switching to Dispatchers.Main before the call lets the callback touch views;
                // with a null callback the result is discarded.
                callback?.invoke(result.isSuccess, result.success?.data, result.failure?.localizedDescription)
            }
        }
    }
}
