/*
 * Keeps one scroll offset in pixels of path length; item i sits at distance i * itemOffset -
 * offset along the path. fill lays out only the items whose distance falls on the path, centring
 * each on its point, scaling it and turning it to the tangent. Scrolling and onLayoutChildren
 * clamp the offset to the range of the scroll mode before calling fill. When a scroll stops,
 * onScrollStateChanged either smooth scrolls to the nearest item, which ends in another idle
 * state, or reports that item once no distance is left.
 */
package com.velrito.witty.widget.pathlayoutmanager

import android.graphics.Path
import android.graphics.PathMeasure
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Lays the items out along [path], one every [itemOffset] pixels of path length, item 0 first.
 * Scrolling moves every item along the path. With auto select, a stopped scroll settles the
 * nearest item at the select fraction of the path and reports it as selected.
 */
class PathLayoutManager(path: Path, private val itemOffset: Int) : RecyclerView.LayoutManager() {

    interface OnItemSelectedListener {
        fun onSelected(position: Int)
    }

    private val measure = PathMeasure(path, false)
    /**
     * The total path length is fixed at construction; items farther along than this get no view.
     */
    private val length = measure.length
    private var offset = 0f
    private var orientation = RecyclerView.VERTICAL
    private var scrollMode = SCROLL_MODE_NORMAL
    private var autoSelect = false
    private var autoSelectFraction = 0.5f
    private var directionFixed = false
    /** Pairs of (scale, fraction of the path); empty means no scaling. */
    private var scaleRatio = FloatArray(0)
    private var listener: OnItemSelectedListener? = null
    /**
     * Set only between attach and detach; auto select needs it to start its settling scroll.
     */
    private var recyclerView: RecyclerView? = null

    fun setAutoSelect(enable: Boolean) { autoSelect = enable }
    fun setAutoSelectFraction(fraction: Float) { autoSelectFraction = fraction.coerceIn(0f, 1f) }
    fun setItemDirectionFixed(fixed: Boolean) { directionFixed = fixed }
    fun setOrientation(orientation: Int) { this.orientation = orientation }
    fun setScrollMode(mode: Int) { scrollMode = mode }
    fun setItemScaleRatio(vararg ratio: Float) { scaleRatio = ratio }
    fun setOnItemSelectedListener(listener: OnItemSelectedListener) { this.listener = listener }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun canScrollVertically() = orientation == RecyclerView.VERTICAL
    override fun canScrollHorizontally() = orientation == RecyclerView.HORIZONTAL

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        recyclerView = null
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            offset = 0f
            return
        }
        // The offset is clamped again here because a changed item count moves maxOffset.
        offset = offset.coerceIn(minOffset(), maxOffset())
        fill(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) = scrollBy(dy, recycler)

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) = scrollBy(dx, recycler)

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        if (itemCount == 0 || delta == 0) return 0
        val target = (offset + delta).coerceIn(minOffset(), maxOffset())
        // Returns the pixels actually moved, so RecyclerView sees the end of the range. Example:
        // with offset 90, max 100 and delta 30, the target is 100 and 10 is consumed.
        val consumed = (target - offset).toInt()
        offset += consumed
        fill(recycler)
        return consumed
    }

    // Normal mode keeps item 0 from leaving the start and the last item from leaving the end of
    // the path; overflow mode lets every item run off either end.
    private fun minOffset() = if (scrollMode == SCROLL_MODE_OVERFLOW) -length - itemOffset else 0f
    /**
     * In normal mode, 10 items 100 apart on a 600 long path give a max of 900 - 600 = 300, which
     * puts the last item at the path's end; when all items fit, it is 0 and nothing scrolls. In
     * overflow mode, the max puts the last item at -itemOffset and the min puts item 0 at length +
     * itemOffset, both off the path.
     */
    private fun maxOffset() = if (scrollMode == SCROLL_MODE_OVERFLOW) itemCount.toFloat() * itemOffset
        else ((itemCount - 1) * itemOffset - length).coerceAtLeast(0f)

    private fun fill(recycler: RecyclerView.Recycler) {
        // Every attached view goes to scrap first; positions still on the path take their views
        // back from it, and whatever is left in the scrap at the end is recycled.
        detachAndScrapAttachedViews(recycler)
        val pos = FloatArray(2)
        val tan = FloatArray(2)
        for (i in 0 until itemCount) {
            val distance = i * itemOffset - offset
            if (distance < 0 || distance > length) continue
            val view = recycler.getViewForPosition(i)
            addView(view)
            // The view is measured with no space used, then centred on its point on the path.
            measureChildWithMargins(view, 0, 0)
            measure.getPosTan(distance, pos, tan)
            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            val left = pos[0].toInt() - w / 2
            val top = pos[1].toInt() - h / 2
            layoutDecorated(view, left, top, left + w, top + h)
            val scale = scaleAt(distance / length)
            view.scaleX = scale
            view.scaleY = scale
            // The rotation follows the tangent; for example, a tangent of (0, 1) turns the item 90
            // degrees.
            view.rotation = if (directionFixed) 0f else Math.toDegrees(atan2(tan[1], tan[0]).toDouble()).toFloat()
        }
        // The scrap list is copied because removing views changes it.
        recycler.scrapList.toList().forEach { removeAndRecycleView(it.itemView, recycler) }
    }

    /**
     * Linear between pairs: at or before the first fraction it returns the first scale, and past
     * the last pair it returns the last scale. Example: with ratios 0.5, 0, 1, 0.5, 0.5, 1, a
     * fraction of 0.25 gives 0.75. A trailing odd value lies outside the loop bound and is
     * ignored.
     */
    private fun scaleAt(fraction: Float): Float {
        if (scaleRatio.size < 2) return 1f
        var prevScale = scaleRatio[0]
        var prevAt = scaleRatio[1]
        if (fraction <= prevAt) return prevScale
        for (k in 2 until scaleRatio.size - 1 step 2) {
            val scale = scaleRatio[k]
            val at = scaleRatio[k + 1]
            // The floor on the divisor stops a division by zero when two pairs share a fraction.
            if (fraction <= at) return prevScale + (scale - prevScale) * (fraction - prevAt) / (at - prevAt).coerceAtLeast(1e-6f)
            prevScale = scale
            prevAt = at
        }
        return prevScale
    }

    /** The scroll offset that puts [position] at the select point of the path. */
    private fun offsetFor(position: Int) =
        (position * itemOffset - length * autoSelectFraction).coerceIn(minOffset(), maxOffset())

    override fun scrollToPosition(position: Int) {
        if (position !in 0 until itemCount) return
        // Jumps without animation; the layout that follows clamps the offset again and fills.
        offset = offsetFor(position)
        requestLayout()
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        if (position !in 0 until itemCount) return
        // The distance is handed to RecyclerView's smooth scroll, which arrives back here through
        // scrollVerticallyBy or scrollHorizontallyBy.
        val delta = (offsetFor(position) - offset).toInt()
        if (orientation == RecyclerView.VERTICAL) recyclerView.smoothScrollBy(0, delta) else recyclerView.smoothScrollBy(delta, 0)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // Nothing is selected while no item is on screen.
        if (state != RecyclerView.SCROLL_STATE_IDLE || !autoSelect || childCount == 0) return
        val point = offset + length * autoSelectFraction
        // Example: with offset 260, length 600, fraction 0.5 and itemOffset 100, point is 560,
        // which rounds to item 6, so offsetFor gives 300 and delta is 40, assuming the range
        // allows 300.
        val position = kotlin.math.round(point / itemOffset).toInt().coerceIn(0, itemCount - 1)
        val delta = (offsetFor(position) - offset).toInt()
        val view = recyclerView
        // A gap of less than one pixel counts as settled, so the listener fires on the idle state
        // after the settling scroll ends. With no RecyclerView attached, the item is reported at
        // once.
        if (abs(delta) >= 1 && view != null) {
            if (orientation == RecyclerView.VERTICAL) view.smoothScrollBy(0, delta) else view.smoothScrollBy(delta, 0)
        } else {
            listener?.onSelected(position)
        }
    }

    companion object {
        const val SCROLL_MODE_NORMAL = 0
        const val SCROLL_MODE_OVERFLOW = 1
    }
}
