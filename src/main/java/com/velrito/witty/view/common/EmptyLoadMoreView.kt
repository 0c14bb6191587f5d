/*
 * Every footer state returns the same zero-size placeholder child from a wrap-content frame. The
 * load-more machinery still runs, but nothing shows.
 */
package com.velrito.witty.view.common

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * A load-more footer that shows nothing in any state (e.g. the horizontal package strip).
 */
class EmptyLoadMoreView : BaseLoadMoreView() {

    override fun getRootView(parent: ViewGroup): View = FrameLayout(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A 0x0 child at index 0 is what empty() fetches for each state.
        addView(View(context), 0, 0)
    }

    /**
     * The holder's root view is the frame built in getRootView.
     */
    private fun empty(holder: BaseViewHolder): View = (holder.itemView as ViewGroup).getChildAt(0)

    override fun getLoadingView(holder: BaseViewHolder): View = empty(holder)

    override fun getLoadComplete(holder: BaseViewHolder): View = empty(holder)

    override fun getLoadEndView(holder: BaseViewHolder): View = empty(holder)

    override fun getLoadFailView(holder: BaseViewHolder): View = empty(holder)
}
