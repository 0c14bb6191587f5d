/*
 * Paints an image view's rectangular background from XML attributes, with fill and border colors
 * that each switch between a normal and a selected value, and with uniform or per-corner rounding.
 * init stores the values. onLayout rebuilds the GradientDrawable through buildBackground on every
 * layout pass, so changes show up after layout, while setTTBackgroundColor rebuilds it at once.
 */
package com.velrito.witty.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.velrito.witty.R

open class WittyImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle) {

    /**
     * Property initializers run before the init block in textual order, so the attribute values
     * read there overwrite these defaults; borderColor has no initializer and is assigned exactly
     * once in init.
     */
    protected var ttBackgroundColor: Int = 0
    private var backgroundSelectedColor: Int = 0
    protected val borderColor: Int
    private var borderSelectedColor: Int = 0
    private var borderWidth: Float = 0f
    private var cornerRadius: Float = 0f
    private var topLeftRadius: Float = 0f
    private var topRightRadius: Float = 0f
    private var bottomLeftRadius: Float = 0f
    private var bottomRightRadius: Float = 0f

    init {
        val colorTheme = ContextCompat.getColor(context, R.color.colorTheme)
        val a = context.obtainStyledAttributes(attrs, R.styleable.WittyImageView, defStyle, 0)
        // Colors default to the theme color and sizes to 0 when an attribute is missing.
        this.ttBackgroundColor = a.getColor(R.styleable.WittyImageView_wittyBackgroundColor, colorTheme)
        this.backgroundSelectedColor = a.getColor(R.styleable.WittyImageView_wittyBackgroundSelectedColor, colorTheme)
        this.borderColor = a.getColor(R.styleable.WittyImageView_wittyBorderColor, colorTheme)
        this.borderSelectedColor = a.getColor(R.styleable.WittyImageView_wittyBorderSelectedColor, colorTheme)
        this.borderWidth = a.getDimension(R.styleable.WittyImageView_wittyBorderWidth, 0f)
        this.cornerRadius = a.getDimension(R.styleable.WittyImageView_wittyCornerRadius, 0f)
        this.topLeftRadius = a.getDimension(R.styleable.WittyImageView_wittyTopLeftRadius, 0f)
        this.topRightRadius = a.getDimension(R.styleable.WittyImageView_wittyTopRightRadius, 0f)
        this.bottomLeftRadius = a.getDimension(R.styleable.WittyImageView_wittyBottomLeftRadius, 0f)
        this.bottomRightRadius = a.getDimension(R.styleable.WittyImageView_wittyBottomRightRadius, 0f)
        a.recycle()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        setupStyle()
    }

    private fun setupStyle() {
        this.background = buildBackground()
    }

    private fun buildBackground(): Drawable {
        val gradientDrawable = GradientDrawable()//创建drawable
        gradientDrawable.gradientType = GradientDrawable.RECTANGLE
        gradientDrawable.setColor(createBackgroundSelector()) //设置默认填充色
        // The border width is truncated to whole pixels before stroking, and a width of 0 leaves
        // no stroke.
        if (borderWidth > 0f) {
            gradientDrawable.setStroke(borderWidth.toInt(), createStrokeSelector())
        }
        // A positive cornerRadius overrides the four corner values. Otherwise the corner radii
        // fill x and y pairs in the order top-left, top-right, bottom-right, bottom-left; for
        // example, top-left 6 with the rest 0 rounds only that corner.
        if (cornerRadius > 0f) {
            gradientDrawable.cornerRadius = cornerRadius
        } else if (topLeftRadius > 0f || topRightRadius > 0f || bottomLeftRadius > 0f || bottomRightRadius > 0) {
            gradientDrawable.cornerRadii = floatArrayOf(
            	topLeftRadius,
            	topLeftRadius,
            	topRightRadius,
            	topRightRadius,
            	bottomRightRadius,
            	bottomRightRadius,
            	bottomLeftRadius,
            	bottomLeftRadius
            )
        }
        return gradientDrawable
    }


    fun createBackgroundSelector(): ColorStateList? {
        return createSelector(ttBackgroundColor, backgroundSelectedColor)
    }

    fun createStrokeSelector(): ColorStateList? {
        return createSelector(borderColor, borderSelectedColor)
    }

    /**
     * The selected entry must stay ahead of the wildcard, because the first matching state spec is
     * used and the wildcard matches any state.
     */
    private fun createSelector(normalColor: Int, selectedColor: Int): ColorStateList? {
        val color = intArrayOf(selectedColor, normalColor)
        val state = arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD)
        return ColorStateList(state, color)
    }

    /**
     * Only the normal background color changes; the selected color stays as read from XML, and
     * later layouts keep rebuilding with this value.
     */
    fun setTTBackgroundColor(color: Int) {
        this.ttBackgroundColor = color
        this.background = buildBackground()
    }

}
