/*
 * Shows a fixed, non-scrolling row of icons that come either from image URLs or from drawable
 * resource ids, both fed through one adapter typed as Any and sorted out per item when bound.
 */
package com.velrito.witty.view.child

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage

class HorizontalIconList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    var default: Int = R.color.gray

    init {
        // The placeholder for URL loads comes from the first HorizontalIconList attribute, falling
        // back to gray; the array is recycled right after reading.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.HorizontalIconList)
        default = ta.getResourceId(0, R.color.gray)
        ta.recycle()
        // Both scroll checks return false, so the row does not scroll on either axis.
        layoutManager = object : LinearLayoutManager(context, HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        adapter = HorizontalIconAdapter()
    }

    fun setIconUrlList(medals: List<String>?) {
        (adapter as HorizontalIconAdapter).setList(medals)
    }

    fun setIconIdList(medals: List<Int>?) {
        (adapter as HorizontalIconAdapter).setList(medals)
    }

    private inner class HorizontalIconAdapter : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.item_medal_list) {

        /**
         * Reads default at bind time, so changing it later affects only items bound afterwards;
         * anything other than a String or Int throws, which both public setters rule out.
         */
        override fun convert(holder: BaseViewHolder, item: Any) {
            val image = holder.itemView.findViewById<ImageView>(com.velrito.push.R.id.image)
            when (item) {
                is String -> {
                    image.loadImage(item, default)
                }
                is Int -> {
                    image.setImageResource(item)
                }
                else -> {
                    throw IllegalArgumentException("only resourceId or url can be accepted")
                }
            }

        }
    }
}
