/*
 * Draws a text view whose text color, filled background and optional border each switch between a
 * normal and a selected color according to the view's selected state. Colors, border width and
 * corner radii are read from XML attributes into fields once at construction. They are then turned
 * into color state lists and a GradientDrawable by setupStyle. setupStyle runs after every layout
 * pass and after each call to set, which overwrites only the values it is given. Subclasses can
 * override the three open selector methods to supply other color lists.
 */
package com.velrito.witty.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.velrito.witty.R

@Suppress("MemberVisibilityCanBePrivate")
open class WittyTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * The text color defaults to white for both states, while background and border default to the
     * theme color read in init.
     */
    protected var ttTextColor: Int = 0
    private var ttTextSelectedColor: Int = 0

    protected var ttBackgroundColor: Int = 0
    private var ttBackgroundSelectedColor: Int = 0

    protected var ttBorderColor: Int = 0
    private var ttBorderSelectedColor: Int = 0

    private var ttBorderWidth: Float = 0f

    private var ttCornerRadius: Float = 0f

    private var ttTopLeftRadius: Float = 0f
    private var ttTopRightRadius: Float = 0f
    private var ttBottomLeftRadius: Float = 0f
    private var ttBottomRightRadius: Float = 0f

    init {
        // This color is the fallback for the background and border attributes in both states.
        val defaultColor = ContextCompat.getColor(context, R.color.colorTheme)

        context.obtainStyledAttributes(attrs, R.styleable.WittyTextView, defStyleAttr, 0).apply {

            ttTextColor = getColor(R.styleable.WittyTextView_ttTextColor, Color.WHITE)
            ttTextSelectedColor = getColor(R.styleable.WittyTextView_ttTextSelectedColor, Color.WHITE)

            ttBackgroundColor =
                getColor(R.styleable.WittyTextView_ttBackgroundColor, defaultColor)
            ttBackgroundSelectedColor =
                getColor(R.styleable.WittyTextView_ttBackgroundSelectedColor, defaultColor)

            ttBorderColor = getColor(R.styleable.WittyTextView_ttBorderColor, defaultColor)
            ttBorderSelectedColor =
                getColor(R.styleable.WittyTextView_ttBorderSelectedColor, defaultColor)
            ttBorderWidth = getDimension(R.styleable.WittyTextView_ttBorderWidth, 0f)

            ttCornerRadius = getDimension(R.styleable.WittyTextView_ttCornerRadius, 0f)

            ttTopLeftRadius = getDimension(R.styleable.WittyTextView_ttTopLeftRadius, 0f)
            ttTopRightRadius = getDimension(R.styleable.WittyTextView_ttTopRightRadius, 0f)
            ttBottomLeftRadius = getDimension(R.styleable.WittyTextView_ttBottomLeftRadius, 0f)
            ttBottomRightRadius = getDimension(R.styleable.WittyTextView_ttBottomRightRadius, 0f)
            // The TypedArray is released here, so it must not be read after this point.
            recycle()
        }

        // A gravity of exactly top-start, which a TextView has when none is given, becomes
        // centered. This also replaces an explicit top-start, while any other gravity is kept.
        if (this.gravity == Gravity.TOP or Gravity.START) {
            this.gravity = Gravity.CENTER
        }
        includeFontPadding = false

    }

    /**
     * A new background drawable and color list are built on every layout pass, so values changed
     * in the fields take effect at the next layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        setupStyle()
    }

    private fun setupStyle() {
        background = buildBackground()
        setTextColor(createTextSelector())
    }

    private fun buildBackground(): Drawable {
        val gd = GradientDrawable().apply {
            setGradientType(GradientDrawable.LINEAR_GRADIENT)
            setColor(createBackgroundSelector())

            // The border is only drawn for a positive width, and the width is truncated to whole
            // pixels, so 2.7 becomes 2.
            if (ttBorderWidth > 0f) {
                setStroke(ttBorderWidth.toInt(), createStrokeSelector())
            }

            when {
                // A positive uniform radius wins, and the per-corner radii are ignored in that
                // case. Per-corner radii apply only when the uniform radius is zero or less and at
                // least one corner is positive.
                ttCornerRadius > 0f -> cornerRadius = ttCornerRadius
                ttTopLeftRadius > 0f || ttTopRightRadius > 0f || ttBottomLeftRadius > 0f || ttBottomRightRadius > 0f -> {
                    // GradientDrawable takes x and y pairs going clockwise from top-left, so
                    // bottom-right comes before bottom-left here.
                    val radii = floatArrayOf(
                        ttTopLeftRadius, ttTopLeftRadius,
                        ttTopRightRadius, ttTopRightRadius,
                        ttBottomRightRadius, ttBottomRightRadius,
                        ttBottomLeftRadius, ttBottomLeftRadius
                    )
                    cornerRadii = radii
                }
            }
        }
        return gd
    }

    /**
     * 文本颜色选择器
     */
    open fun createTextSelector(): ColorStateList {
        return createSelector(ttTextColor, ttTextSelectedColor)
    }

    /**
     * 背景颜色选择器
     */
    open fun createBackgroundSelector(): ColorStateList {
        return createSelector(ttBackgroundColor, ttBackgroundSelectedColor)
    }

    /**
     * 线条颜色选择器
     */
    open fun createStrokeSelector(): ColorStateList {
        return createSelector(ttBorderColor, ttBorderSelectedColor)
    }

    /**
     * ColorStateList uses the first spec that matches. The selected spec must come before the
     * wildcard, which matches every state; in the other order the selected color would never show.
     */
    private fun createSelector(normalColor: Int, selectedColor: Int): ColorStateList {
        val colors = intArrayOf(
            selectedColor, normalColor
        )
        val state = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            StateSet.WILD_CARD
        )
        return ColorStateList(state, colors)
    }

    /**
     * A null argument keeps the current value, so a radius or width can only be turned off by
     * passing 0. The style is rebuilt at once instead of waiting for the next layout.
     */
    fun set(
        textColor: Int? = null,
        textSelectedColor: Int? = null,
        backgroundColor: Int? = null,
        backgroundSelectedColor: Int? = null,
        borderColor: Int? = null,
        borderSelectedColor: Int? = null,
        borderWidth: Float? = null,
        cornerRadius: Float? = null,
        topLeftRadius: Float? = null,
        topRightRadius: Float? = null,
        bottomLeftRadius: Float? = null,
        bottomRightRadius: Float? = null
    ) {
        textColor?.let {
            ttTextColor = it
        }
        textSelectedColor?.let {
            ttTextSelectedColor = it
        }
        backgroundColor?.let {
            ttBackgroundColor = it
        }
        backgroundSelectedColor?.let {
            ttBackgroundSelectedColor = it
        }
        borderColor?.let {
            ttBorderColor = it
        }
        borderSelectedColor?.let {
            ttBorderSelectedColor = it
        }
        borderWidth?.let {
            ttBorderWidth = it
        }
        cornerRadius?.let {
            ttCornerRadius = it
        }
        topLeftRadius?.let {
            ttTopLeftRadius = it
        }
        topRightRadius?.let {
            ttTopRightRadius = it
        }
        bottomLeftRadius?.let {
            ttBottomLeftRadius = it
        }
        bottomRightRadius?.let {
            ttBottomRightRadius = it
        }
        setupStyle()
    }
}
