/*
 * Loads moments through ApiHelper.getMoments and passes back the success flag, the data and the
 * failure message. refresh always requests page 1, and loadMore requests the page it is given.
 * Both call the callback on the main dispatcher.
 */
package com.velrito.witty.view.child.catFriends.moment

import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getMoments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadByClassMates : MomentLoader {
    override fun refresh(
        scope: CoroutineScope,
        count: Int,
        callback: ((success: Boolean, data: List<MomentModel>?, msg: String?) -> Unit)?
    ) {
        // The page is fixed at 1, which matches the fragment resetting pageIndex to 1 on refresh.
        ApiHelper.INSTANCE.getMoments(scope, 1, count) {
            // The callback runs on Main because the fragment updates its views and adapter from
            // it.
            withContext(Dispatchers.Main) {
                callback?.invoke(
                    it.isSuccess,
                    it.success?.data,
                    it.failure?.localizedDescription
                )
            }
        }
    }

    override fun loadMore(
        scope: CoroutineScope,
        pageIndex: Int,
        count: Int,
        callback: ((success: Boolean, data: List<MomentModel>?, msg: String?) -> Unit)?
    ) {
        ApiHelper.INSTANCE.getMoments(scope, pageIndex, count) {
            withContext(Dispatchers.Main) {
                callback?.invoke(
                    it.isSuccess,
                    it.success?.data,
                    it.failure?.localizedDescription
                )
            }
        }
    }
}
