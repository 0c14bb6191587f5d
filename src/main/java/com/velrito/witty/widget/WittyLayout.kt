/*
 * Gives a constraint layout a solid background, rounded and optionally bordered, built once in
 * init from XML attributes, and clips the children to that shape. Nothing is rebuilt on layout, so
 * setStroke and setBackgroundColor edit the same GradientDrawable in place.
 */
package com.velrito.witty.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velrito.witty.R

class WittyLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {
    /**
     * Used as the default for both the fill and the border color when those attributes are absent.
     */
    private val colorTheme: Int

    init {
        colorTheme = ContextCompat.getColor(context, R.color.colorTheme)
        val a = context.obtainStyledAttributes(attrs, R.styleable.WittyLayout, defStyle, 0)
        val bgColor =  a.getColor(R.styleable.WittyLayout_wittyBackgroundColor, colorTheme)
        val cornerRadius = a.getDimension(R.styleable.WittyLayout_wittyCornerRadius, 0f)
        val topLeftRadius = a.getDimension(R.styleable.WittyLayout_wittyTopLeftRadius, 0f)
        val topRightRadius = a.getDimension(R.styleable.WittyLayout_wittyTopRightRadius, 0f)
        val bottomLeftRadius = a.getDimension(R.styleable.WittyLayout_wittyBottomLeftRadius, 0f)
        val bottomRightRadius = a.getDimension(R.styleable.WittyLayout_wittyBottomRightRadius, 0f)


        val strokeWidth = a.getDimension(R.styleable.WittyLayout_wittyBorderWidth, 0f)
        val strokeColor = a.getColor(R.styleable.WittyLayout_wittyBorderColor, colorTheme)

        a.recycle()
        // 初始化Drawable
        val drawable = GradientDrawable()
        drawable.gradientType = GradientDrawable.RECTANGLE
        drawable.setColor(ColorStateList.valueOf(bgColor))

        // A positive uniform radius wins; otherwise the per-corner values are applied as x and y
        // pairs, and when they are all 0 the corners stay square.
        if (cornerRadius > 0){
            drawable.cornerRadius = cornerRadius
        } else {
            drawable.cornerRadii = floatArrayOf(topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius)
        }

        if (strokeWidth > 0){
            drawable.setStroke(strokeWidth.toInt(), strokeColor)
        }

        background = drawable
        // Clips children to the background's outline so content does not spill past the rounded
        // corners.
        clipToOutline = true
    }


    /**
     * Assumes the background is still the GradientDrawable set in init; if a drawable of another
     * type has been set since, the cast throws ClassCastException.
     */
    fun setStroke(width: Int, color: Int) {
        (background as GradientDrawable).setStroke(width, color)
    }

    // Recolors the existing GradientDrawable background instead of replacing it
    override fun setBackgroundColor(color: Int) {
        (background as GradientDrawable).setColor(ColorStateList.valueOf(color))
    }
}
