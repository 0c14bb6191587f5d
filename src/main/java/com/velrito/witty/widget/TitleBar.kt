/*
 * Builds a title bar from an inflated layout holding a left item, a title, a right item and a
 * divider. It is set up once from XML attributes and can be changed later through setters. Each
 * setter looks up its child by id on every call and changes that view directly; the bar keeps no
 * state of its own.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.tint

class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
	: ConstraintLayout(context, attrs, defStyleAttr) {

	/**
	 * Inflating with this as the root adds the layout's views as children, which every later
	 * findViewById call relies on.
	 */
	init {
		View.inflate(context, R.layout.widget_title_bar, this)
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, 0)
		val leftDrawable = typedArray.getDrawable(R.styleable.TitleBar_left_drawable)
		// Colors default to 0, read as "not set": the drawable keeps its own colors and the title
		// keeps the layout's text color. Fully transparent therefore cannot be chosen through
		// these attributes.
		val leftDrawableColor = typedArray.getColor(R.styleable.TitleBar_left_drawable_color, 0)
		val rightDrawable = typedArray.getDrawable(R.styleable.TitleBar_right_drawable)
		val rightDrawableColor = typedArray.getColor(R.styleable.TitleBar_right_drawable_color, 0)
		val text = typedArray.getString(R.styleable.TitleBar_title_text)
		val titleColor = typedArray.getColor(R.styleable.TitleBar_title_color, 0)
		val lineColor = typedArray.getColor(R.styleable.TitleBar_line_color, Color.parseColor("#EEEEEE"))
		val backgroundColor = typedArray.getColor(R.styleable.TitleBar_bar_background, Color.WHITE)
		typedArray.recycle()

		if (leftDrawable != null) {
			if (leftDrawableColor != 0) {
				leftDrawable.tint(leftDrawableColor)
			}
			// Relative placement puts the left icon on the start side and the right icon on the
			// end side, so they swap under RTL layout.
			findViewById<TextView>(R.id.tb_left)
					.setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, null, null, null)
		}

		if (rightDrawable != null) {
			if (rightDrawableColor != 0) {
				rightDrawable.tint(rightDrawableColor)
			}
			findViewById<TextView>(R.id.tb_right)
					.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
							rightDrawable, null)
		}

		// Set even when the attribute is absent; the text is then null and the title shows empty.
		findViewById<TextView>(R.id.tb_title).text = text
		if (titleColor != 0) {
			findViewById<TextView>(R.id.tb_title).setTextColor(titleColor)
		}
		findViewById<View>(R.id.tb_divider).setBackgroundColor(lineColor)
		setBackgroundColor(backgroundColor)
	}

	fun setTitleText(text: String) {
		val tvTitle = findViewById<TextView>(R.id.tb_title)
		tvTitle.text = text
	}

	fun setTitleTextColor(color: Int) {
		findViewById<TextView>(R.id.tb_title).setTextColor(color)
	}

	/**
	 * Loads the icon from a resource id into the start slot; the zeros clear the other three
	 * slots.
	 */
	fun setLeftDrawable(@DrawableRes drawable: Int) {
		findViewById<TextView>(R.id.tb_left)
				.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0)
	}

	/**
	 * Tints each compound drawable present on the left view and skips empty slots.
	 */
	fun setLeftDrawableColor(@ColorInt color: Int) {
		findViewById<TextView>(R.id.tb_left).compoundDrawablesRelative
				.forEach {
					it?.tint(color)
				}
	}

	fun setRightDrawable(@DrawableRes drawable: Int) {
		findViewById<TextView>(R.id.tb_right)
				.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0)
	}

	fun setRightDrawableColor(color: Int) {
		findViewById<TextView>(R.id.tb_right).compoundDrawablesRelative
				.forEach {
					it?.tint(color)
				}
	}

	/**
	 * The listener goes on the left TextView, so only taps on that view trigger it.
	 */
	fun setLeftClickListener(listener: OnClickListener) {
		findViewById<TextView>(R.id.tb_left).setOnClickListener(listener)
	}

	fun setRightClickListener(listener: OnClickListener) {
		findViewById<TextView>(R.id.tb_right).setOnClickListener(listener)
	}
}
