/*
 * Row of star or smiley images acting as a rating control: init reads styled attributes, then
 * initView builds one ImageView per star and greys those past the rating. Measuring and layout
 * ignore constraints and place the stars left to right at a fixed size and gap. Touches map x to
 * the star under the finger, set rating and retint through changeRating, and because rating is
 * observable, onRatingChange hears each real change.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.tint
import kotlin.properties.Delegates

class WittyRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var onRatingChange: ((rating: Int) -> Unit)? = null

    private var sliding = false

    /**
     * Default star edge is 16dp in pixels, used for both width and height unless the attribute
     * overrides it.
     */
    private var starSize: Float = context.dip(16).toFloat()

    private var numStars = 5

    //评分变化时通知监听
    var rating: Int by Delegates.observable(0) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            onRatingChange?.invoke(newValue)
        }
    }
        private set

    private var changeable = true

    private var showAllStar = true

    private var starDistance = 0f

    private var style = 0

    init {
        val array =
            context.obtainStyledAttributes(attrs, R.styleable.WittyRatingBar, defStyleAttr, 0)
        // Indices are positions in the WittyRatingBar styleable array, and onRatingChange is still
        // null here, so setting rating fires no callback.
        starDistance = array.getDimension(3, starDistance)
        starSize = array.getDimension(6, starSize)
        numStars = array.getInteger(5, numStars)
        rating = array.getInteger(1, rating)
        changeable = array.getBoolean(0, changeable)
        showAllStar = array.getBoolean(2, showAllStar)
        style = array.getInteger(7, style)
        array.recycle()
        initView()
    }

    private fun initView() {
        removeAllViews()
        // A read-only bar without showAllStar shows only the earned stars, untinted; otherwise
        // numStars are shown, e.g. numStars 5 and rating 3 gives three plain stars and two grey
        // ones.
        if (!changeable && !showAllStar) {
            for (index in 0 until rating)
                addView(getStarImage())
        } else {
            for (index in 0 until numStars) {
                val starImage = getStarImage()
                if (index >= rating)
                    starImage.drawable.tint(ContextCompat.getColor(context, R.color.colorGrayBackground))
                addView(starImage)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // super.onMeasure measures the children first, which onLayout relies on; width is n sizes
        // plus n-1 gaps, e.g. 5 stars of 16px with 4px gaps gives 96, and coerceAtLeast keeps an
        // empty bar at width 0.
        setMeasuredDimension(
            (childCount * starSize + (childCount - 1).coerceAtLeast(0) * starDistance).toInt(),
            starSize.toInt()
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = 0
        children.forEach { child ->
            child.layout(
                left,
                0,
                left + child.measuredWidth,
                0 + child.measuredHeight
            )
            // The gap is truncated to whole pixels at each step.
            left += child.measuredWidth + starDistance.toInt()
        }
    }

    private fun getStarImage(): ImageView = ImageView(context).apply {
        layoutParams = LayoutParams(starSize.toInt(), starSize.toInt())
        padding(0, 0, 0, 0)
        setImageDrawable(
            if (style == 0)
                ResourcesCompat.getDrawable(resources, R.drawable.svg_star_no_pading, null)
            else
                ResourcesCompat.getDrawable(resources, R.drawable.svg_smiley, null)
        )
    }

    /**
     * Returning true for a changeable bar consumes the down event, which keeps the move and up
     * events of that gesture coming here.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false when read-only leaves the gesture to the parent.
        if (!changeable) return false
        event?.run {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // sliding is set before the first retint so unfilled stars get the sliding
                    // color.
                    sliding = true
                    onSliding(x, true)
                    //不让parent处理事件
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    onSliding(x, false)
                }
                MotionEvent.ACTION_UP -> {
                    sliding = false
                    // Clearing sliding and retinting turns unfilled stars back to grey.
                    changeRating(rating)
                }
                MotionEvent.ACTION_CANCEL -> {
                    sliding = false
                    changeRating(rating)
                }
            }
        }
        //消费触摸事件
        return true
    }

    fun setRatingNum(rating: Int) {
        // Assigning rating notifies onRatingChange when the value differs, and initView then
        // rebuilds the stars to match.
        this.rating = rating
        initView()
        invalidate()
    }

    fun setChangeable(changeable: Boolean) {
        this.changeable = changeable
        initView()
        invalidate()
    }

    private fun onSliding(x: Float, down: Boolean) {
        children.forEachIndexed { index, view ->
            val realRating = index + 1
            // x is in this view's coordinates, as are each child's left and right, so x in a gap
            // between stars matches nothing and keeps the rating; sliding can never set 0.
            if (x >= view.left && x <= view.right) {
                if (down) {
                    rating = realRating
                    changeRating(rating)
                } else {
                    // On move the stars are retinted only when the star under the finger changes.
                    if (rating != realRating) {
                        rating = realRating
                        changeRating(rating)
                    }
                }
            }
        }
    }

    private fun changeRating(rating: Int) {
        children.forEachIndexed { index, view ->
            val imageView = view as ImageView
            // The parameter shadows the property; the first rating stars get the filled color and
            // the rest the sliding or grey one.
            if (index < rating) {
                imageView.drawable.tint(Color.parseColor("#FFB886"))
            } else {
                if (sliding) {
                    imageView.drawable.tint(Color.parseColor("#33FFB886"))
                } else {
                    imageView.drawable.tint(ContextCompat.getColor(context, R.color.colorGrayBackground))
                }
            }
        }
    }
}
