/*
 * Base AlertDialog that sets a layout supplied by the subclass, sizes its window to wrap content
 * at the given gravity with no decor padding, and applies the chosen window animation. Subclasses
 * give the layout id through initLayout. They fill in content in initData, which runs on every
 * show, not once at creation.
 */
package com.velrito.witty.view.base

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog

abstract class BaseDialog(
    context: Context,
    private val gravity: Int = Gravity.CENTER,
    private val anim: Int = android.R.style.Animation_Dialog
) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initLayout())
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.gravity = gravity

        window?.attributes = params
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setGravity(gravity)
        window?.setWindowAnimations(anim)

        // Registered in onCreate. Setting another show listener later would replace it and
        // initData would stop running.
        setOnShowListener {
            initData()
        }
    }

    abstract fun initLayout(): Int

    abstract fun initData()
}
