/*
 * Draws a text view's rectangular background, with optional rounding and border, and its text
 * color from XML attributes. Each color switches between a normal and a selected value. The
 * constructor only stores the values. onLayout calls setupStyle, which builds a GradientDrawable
 * through buildBackground and sets the text color, so the style first shows after layout and is
 * rebuilt on every layout pass. The three create*Selector methods share createSelector to turn
 * each color pair into a two-state ColorStateList, and set changes any subset of the stored values
 * and applies them at once.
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
import androidx.core.content.ContextCompat
import com.velrito.witty.R

open class WittyFontTextView : FontTextView {

    /**
     * When an attribute is absent, the text colors default to white and the background and border
     * colors to the theme color; all radii and the border width default to 0, which turns those
     * features off.
     */
    protected var ttTextColor: Int = Color.WHITE
    private var ttTextSelectedColor: Int = Color.WHITE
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

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val colorTheme = ContextCompat.getColor(context, R.color.colorTheme)
        val a = context.obtainStyledAttributes(attrs, R.styleable.WittyFontTextView)
        this.ttTextColor = a.getColor(R.styleable.WittyFontTextView_wittyTextColor, Color.WHITE)
        this.ttTextSelectedColor = a.getColor(R.styleable.WittyFontTextView_wittyTextSelectedColor, Color.WHITE)
        this.ttBackgroundColor = a.getColor(R.styleable.WittyFontTextView_wittyBackgroundColor, colorTheme)
        this.ttBackgroundSelectedColor = a.getColor(R.styleable.WittyFontTextView_wittyBackgroundSelectedColor, colorTheme)
        this.ttBorderColor = a.getColor(R.styleable.WittyFontTextView_wittyBorderColor, colorTheme)
        this.ttBorderSelectedColor = a.getColor(R.styleable.WittyFontTextView_wittyBorderSelectedColor, colorTheme)
        this.ttBorderWidth = a.getDimension(R.styleable.WittyFontTextView_wittyBorderWidth, 0f)
        this.ttCornerRadius = a.getDimension(R.styleable.WittyFontTextView_wittyCornerRadius, 0f)
        this.ttTopLeftRadius = a.getDimension(R.styleable.WittyFontTextView_wittyTopLeftRadius, 0f)
        this.ttTopRightRadius = a.getDimension(R.styleable.WittyFontTextView_wittyTopRightRadius, 0f)
        this.ttBottomLeftRadius = a.getDimension(R.styleable.WittyFontTextView_wittyBottomLeftRadius, 0f)
        this.ttBottomRightRadius = a.getDimension(R.styleable.WittyFontTextView_wittyBottomRightRadius, 0f)
        a.recycle()

        // A gravity of exactly START or TOP, whether left at the default or set that way in XML,
        // is replaced by CENTER; any other gravity is kept as given.
        if (this.gravity == (Gravity.START or Gravity.TOP)) {
            this.gravity = Gravity.CENTER
        }
        // Dropping font padding removes the extra space above and below the glyphs, so centered
        // text sits at the visual middle.
        this.includeFontPadding = false
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Rebuilt after each layout so the drawable and colors follow the current field values;
        // nothing from these fields is drawn before the first layout.
        setupStyle()
    }

    private fun setupStyle() {
        this.background = buildBackground()
        this.setTextColor(createTextSelector())
    }

    private fun buildBackground(): Drawable {
        val gradientDrawable = GradientDrawable()//创建drawable
        gradientDrawable.gradientType = GradientDrawable.RECTANGLE
        gradientDrawable.setColor(createBackgroundSelector()) //设置默认填充色
        // The stroke width is truncated to whole pixels, so 1.5 becomes 1 and anything between 0
        // and 1 becomes 0.
        if (ttBorderWidth > 0f) {
            gradientDrawable.setStroke(ttBorderWidth.toInt(), createStrokeSelector())
        }
        // A positive cornerRadius wins over the per-corner values: with cornerRadius 8 and topLeft
        // 4, every corner gets 8. Only when cornerRadius is 0 or less are the four corner radii
        // used, as x and y pairs in the order top-left, top-right, bottom-right, bottom-left.
        if (ttCornerRadius > 0f) {
            gradientDrawable.cornerRadius = ttCornerRadius
        } else if (ttTopLeftRadius > 0f || ttTopRightRadius > 0f || ttBottomLeftRadius > 0f || ttBottomRightRadius > 0) {
            gradientDrawable.cornerRadii = floatArrayOf(
                ttTopLeftRadius,
                ttTopLeftRadius,
                ttTopRightRadius,
                ttTopRightRadius,
                ttBottomRightRadius,
                ttBottomRightRadius,
                ttBottomLeftRadius,
                ttBottomLeftRadius
            )
        }
        return gradientDrawable
    }

    fun createTextSelector(): ColorStateList? {
        return createSelector(ttTextColor, ttTextSelectedColor)
    }

    fun createBackgroundSelector(): ColorStateList? {
        return createSelector(ttBackgroundColor, ttBackgroundSelectedColor)
    }

    fun createStrokeSelector(): ColorStateList? {
        return createSelector(ttBorderColor, ttBorderSelectedColor)
    }

    /**
     * The selected entry is listed first because ColorStateList uses the first matching entry and
     * the wildcard matches every state; swapped, the normal color would always win. So a selected
     * view gets selectedColor and any other gets normalColor.
     */
    private fun createSelector(normalColor: Int, selectedColor: Int): ColorStateList? {
        val color = intArrayOf(selectedColor, normalColor)
        val state = arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD)
        return ColorStateList(state, color)
    }

    /**
     * Null arguments keep their current value; the others replace the stored fields, and
     * setupStyle applies them at once instead of waiting for the next layout.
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
        textColor?.let { this.ttTextColor = it }
        textSelectedColor?.let { this.ttTextSelectedColor = it }
        backgroundColor?.let { this.ttBackgroundColor = it }
        backgroundSelectedColor?.let { this.ttBackgroundSelectedColor = it }
        borderColor?.let { this.ttBorderColor = it }
        borderSelectedColor?.let { this.ttBorderSelectedColor = it }
        borderWidth?.let { this.ttBorderWidth = it }

        // Passing cornerRadius 0 lets the stored per-corner radii take effect in the rebuild
        // below.
        cornerRadius?.let { this.ttCornerRadius = it }
        topLeftRadius?.let { this.ttTopLeftRadius = it }
        topRightRadius?.let { this.ttTopRightRadius = it }
        bottomLeftRadius?.let { this.ttBottomLeftRadius = it }
        bottomRightRadius?.let { this.ttBottomRightRadius = it }
        setupStyle()
    }


}
