/*
 * Inflates its own content at full width and wrap-content height, as a focusable popup. show
 * places it at the bottom of the anchor's window root. Listeners are optional; a choice without
 * one only closes the popup.
 */
package com.velrito.witty.view.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.velrito.witty.R

/**
 * The share choices of a child's work at the bottom of the screen: WeChat friend, WeChat timeline
 * and save to the phone. A choice closes the popup and runs its listener.
 */
class WorksSharePopupWindow(activity: Activity) : PopupWindow(
    View.inflate(activity, R.layout.popup_works_share, null),
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT,
    true
) {
    private var friendClick: (() -> Unit)? = null
    /**
     * The timeline share, as against friendClick for a single friend.
     */
    private var friendsClick: (() -> Unit)? = null
    private var downloadClick: (() -> Unit)? = null

    init {
        isOutsideTouchable = true
        // With a background set and outside touch enabled, a tap outside closes the popup.
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        contentView.findViewById<TextView>(R.id.tv_share_friend).setOnClickListener { dismiss(); friendClick?.invoke() }
        contentView.findViewById<TextView>(R.id.tv_share_timeline).setOnClickListener { dismiss(); friendsClick?.invoke() }
        contentView.findViewById<TextView>(R.id.tv_download).setOnClickListener { dismiss(); downloadClick?.invoke() }
        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }

    fun setFriendClickListener(listener: () -> Unit) {
        friendClick = listener
    }

    fun setFriendsClickListener(listener: () -> Unit) {
        friendsClick = listener
    }

    fun setDownloadClickListener(listener: () -> Unit) {
        downloadClick = listener
    }

    /**
     * rootView places the popup against the whole window wherever the anchor sits; zero offsets
     * keep it flush at the bottom.
     */
    fun show(anchor: View) {
        showAtLocation(anchor.rootView, Gravity.BOTTOM, 0, 0)
    }
}
