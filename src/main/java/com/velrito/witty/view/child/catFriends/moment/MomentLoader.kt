/*
 * Contract for paged moment sources, where each result arrives as a success flag, a list and error
 * text.
 */
package com.velrito.witty.view.child.catFriends.moment

import com.velrito.witty.model.moment.MomentModel
import kotlinx.coroutines.CoroutineScope
import java.io.Serializable

/**
 * Serializable lets a loader be kept as a serialized value.
 */
interface MomentLoader : Serializable {
    fun refresh(scope: CoroutineScope, count: Int, callback: ((Boolean, List<MomentModel>?, String?) -> Unit)? = null)
    fun loadMore(scope: CoroutineScope, pageIndex: Int, count: Int, callback: ((Boolean, List<MomentModel>?, String?) -> Unit)? = null)
}
