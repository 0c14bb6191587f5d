/*
 * Inflates a title bar made of a status-bar spacer, a left button, a title and right text, and
 * styles them from six styleable attributes read once in init. The setters change the same views
 * afterwards. The left button finishes the hosting Activity until setLeftClickListener replaces
 * that listener.
 */
package com.velrito.witty.widget

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.tint
import kotlinx.android.synthetic.main.widget_child_title_bar.view.*

class ChildTitleBar(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.widget_child_title_bar, this, true)
        val array = context.obtainStyledAttributes(attrs, R.styleable.ChildTitleBar)
        //左侧
        val leftDrawable: Drawable?
        val leftDrawableTint: Int
        //右侧
        val rightText: String?
        val rightTextColor: Int
        //标题
        val titleText: String?
        val titleTextColor: Int

        // Colours default to 0, which the later checks treat as not set, so a colour whose int
        // value is 0 is never applied.
        array.run {
            leftDrawable = getDrawable(0)
            leftDrawableTint = getColor(1, 0)
            rightText = getString(2)
            rightTextColor = getColor(3, 0)
            titleText = getString(4)
            titleTextColor = getColor(5, 0)
            recycle()
        }
        // The spacer's height is set to the status bar height so the bar's content sits below it.
        status_bar_view.run {
            val params = layoutParams
            if (params == null) layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.getStatusBarHeight()
            ) else params.height = context.getStatusBarHeight()
            layoutParams = params
        }

        leftDrawable?.let {
            if (leftDrawableTint != 0) it.tint(leftDrawableTint)
            drawable_left.setImageDrawable(it)
        }

        tb_right.text = rightText
        if (rightTextColor != 0) tb_right.setTextColor(rightTextColor)

        tb_title.text = titleText
        if (titleTextColor != 0) tb_title.setTextColor(titleTextColor)
        // The safe cast yields null when the context is not an Activity, so the click then does
        // nothing.
        tb_left.setOnClickListener {
            (context as? Activity)?.finish()
        }
    }

    fun setTitleText(text: String) {
        tb_title.text = text
    }

    fun setTitleTextColor(@ColorInt color: Int) {
        tb_title.setTextColor(color)
    }

    // Sets the resource as tb_left's start-side compound drawable at its intrinsic size and clears
    // the other three sides.
    fun setLeftDrawable(@DrawableRes drawable: Int) {
        tb_left.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0)
    }

    fun setLeftDrawableColor(@ColorInt color: Int) {
        // Only drawables currently on tb_left are tinted, so call this after setLeftDrawable; null
        // slots are skipped.
        tb_left.compoundDrawablesRelative.forEach {
            it?.tint(color)
        }
    }

    fun setRightText(text: String) {
        tb_right.text = text
    }

    fun setRightTextColor(@ColorInt color: Int) {
        tb_right.setTextColor(color)
    }

    fun setLeftClickListener(listener: OnClickListener) {
        tb_left.setOnClickListener(listener)
    }

    fun setRightClickListener(listener: OnClickListener) {
        tb_right.setOnClickListener(listener)
    }
}
