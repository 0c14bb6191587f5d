/*
 * Kotlin extensions on View for margins, padding, size, visibility, scale, unit conversion,
 * snapshots and fade animations. The margin and padding helpers treat 0 as "keep the current
 * value", so they cannot set a side to zero. The fade helpers pair alpha animation with the
 * visible/gone helpers defined here.
 */
package com.velrito.witty.common.ext

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup

/**
 * 自定义设置viewGroup 的Margin
 *
 * @param left 左边Margin
 * @param top 顶部Margin
 * @param right 右边Margin
 * @param bottom 底部Margin
 */
fun View.margin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    (layoutParams as ViewGroup.MarginLayoutParams).apply {
        // The cast throws if layoutParams is null or not margin-based, and layoutParams is not
        // reassigned here, unlike width, height and resize.
        if (left != 0) leftMargin = left
        if (top != 0) topMargin = top
        if (right != 0) rightMargin = right
        if (bottom != 0) bottomMargin = bottom
    }
}

/**
 * 自定义设置视图的padding
 *
 * @param left  左边截距
 * @param top  上边截距
 * @param right  右边截距
 * @param bottom  底边截距
 */
fun View.padding(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    setPadding(
        if (left == 0) paddingLeft else left,
        if (top == 0) paddingTop else top,
        if (right == 0) paddingRight else right,
        if (bottom == 0) paddingBottom else bottom
    )
}

/**
 * 给View添加一个短时间锁定点击事件，防止重复点击
 *
 * @param delay 将View设置为不可点击状态持续的时间
 */
fun View.repeatClickLock(delay: Long = 200) {
    // Disabling the view blocks clicks until the posted task re-enables it after delay ms; calling
    // this again before then posts a second task.
    isEnabled = false
    val task = object : Runnable {
        override fun run() {
            isEnabled = true
            removeCallbacks(this)
        }

    }
    postDelayed(task, delay)

}

fun View.width(value: Int) {
    layoutParams?.also {
        it.width = value
        // Reassigning layoutParams makes the view request a new layout; when there are no params,
        // nothing changes.
        layoutParams = it
    }
}

fun View.height(value: Int) {
    layoutParams?.also {
        it.height = value
        layoutParams = it
    }
}

fun View.resize(width: Int, height: Int) {
    layoutParams?.also {
        it.width = width
        it.height = height
        layoutParams = it
    }
}


/**
 * 隐藏View
 */
fun View.gone() {
    // Checking first skips a redundant visibility write.
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

/**
 * 可见View
 */
fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

/**
 * 缩放View
 * @param scale 缩放倍数。假设View的初始宽高为100，如果scale未1.5f，则会增大为150.如果为0.5f,则缩小为50
 */
fun View.scale(scale: Float) {
    scaleX = scale
    scaleY = scale
}

fun View.invisible() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }

}

fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = context.dip(value)
fun View.sp(value: Int): Int = context.sp(value)
fun View.sp(value: Float): Int = context.sp(value)


fun <T> View.doWithSnapshot(work: (bitmap: Bitmap) -> T, elseDo: (() -> T)? = null): T? {
    try {
        // If work returns null, the elvis operator also runs elseDo; with no bitmap and no elseDo
        // the result is null. The cache is switched off in finally, even when work throws.
        isDrawingCacheEnabled = true
        return drawingCache?.let(work) ?: elseDo?.invoke()
    } finally {
        isDrawingCacheEnabled = false
    }
}

fun View.animateVisible(duration: Long, delay: Long = 0L) {
    // Alpha is not reset to 0 first, so a view already at full alpha simply appears. The listener
    // replaces any earlier one on this view's animator, including the one set by animateGone.
    animate()
        .alpha(1f)
        .setDuration(duration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                visible()
            }

        })
        .setStartDelay(delay)
        .start()
}

fun View.animateGone(duration: Long, delay: Long = 0L) {
    animate()
        .alpha(0f)
        .setDuration(duration)
        .setListener(object : AnimatorListenerAdapter() {
            // Alpha stays at 0 afterwards, so a later plain visible() leaves the view transparent;
            // animateVisible restores full alpha.
            override fun onAnimationEnd(animation: Animator) {
                gone()
            }

        })
        .setStartDelay(delay)
        .start()
}
