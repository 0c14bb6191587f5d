/*
 * Fetches teacher moments in pages through ApiHelper and returns each result to the caller's
 * callback on the main dispatcher.
 */
package com.velrito.witty.view.child.catFriends.moment

import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getTeacherMoments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadByTeacher : MomentLoader {
    override fun refresh(scope: CoroutineScope, count: Int, callback: ((Boolean, List<MomentModel>?, String?) -> Unit)?) {
        // Refresh always requests page 1 with the caller's count; loadMore below differs only in
        // taking the page index.
        ApiHelper.INSTANCE.getTeacherMoments(scope, 1, count) { result ->
            withContext(Dispatchers.Main) {
                // The error text comes from the failure object and is null when there is none; a
                // null callback still sends the request.
                callback?.invoke(result.isSuccess, result.success?.data, result.failure?.localizedDescription)
            }
        }
    }

    override fun loadMore(scope: CoroutineScope, pageIndex: Int, count: Int, callback: ((Boolean, List<MomentModel>?, String?) -> Unit)?) {
        ApiHelper.INSTANCE.getTeacherMoments(scope, pageIndex, count) { result ->
            withContext(Dispatchers.Main) {
                callback?.invoke(result.isSuccess, result.success?.data, result.failure?.localizedDescription)
            }
        }
    }
}
