/*
 * A four-tab bottom navigation bar inflated from a layout. Tapping a tab label maps its view id to
 * 0..3, asks the optional interceptor, and then assigns index, which swaps every icon to its
 * selected or normal drawable before storing the value in currentIndex. The observable notifies
 * the listener only on a real change. A dot on the second tab mirrors noticeManager.unreadCount;
 * it is refreshed at construction and, through the default EventBus, only while the view is
 * attached to a window.
 */
package com.velrito.witty.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.noticeManager
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    companion object {
        /**
         * Both arrays follow the same tab order as texts and icons and must hold one entry per
         * tab.
         */
        private val ICON_ARRAY = arrayOf(R.drawable.svg_nav_host, R.drawable.svg_nav_curriculum, R.drawable.svg_nav_moment, R.drawable.svg_nav_me)
        private val ICON_SELECTED_ARRAY = arrayOf(R.drawable.svg_nav_host_selected, R.drawable.svg_nav_curriculum_selected, R.drawable.svg_nav_moment_selected, R.drawable.svg_nav_me_selected)
    }

    private val texts: List<TextView>
    private val icons: List<ImageView>

    internal var indexChangedListener: OnNavIndexChangedListener? = null
    private var clickNavBarInterceptor: OnClickNavBarInterceptor? = null

    /**
     * The listener fires only on a real change. The initial index = 0 in init never fires it,
     * and no listener is set yet at that point.
     */
    private var currentIndex: Int by Delegates.observable(0) { _, old, new ->
        if (new != old) {
            indexChangedListener?.onNavIndexChanged(new)
        }
    }

    var index: Int
        get() = currentIndex
        set(index) {
            for (i in 0 until texts.size) {
                // The modulo picks the tab to highlight, e.g. 5 highlights tab 1, while
                // currentIndex stores the raw 5.
                if (i == index % texts.size) {
                    icons[i].setImageResource(ICON_SELECTED_ARRAY[i])
                } else {
                    icons[i].setImageResource(ICON_ARRAY[i])
                }
            }
            // Icons are updated before the store, so assigning the same index refreshes the icons
            // without firing the listener.
            currentIndex = index
        }

    init {
        View.inflate(context, R.layout.widget_navigation_bar, this)
        // requireNoNulls throws IllegalArgumentException if any id is missing from the inflated
        // layout.
        texts = listOf(findViewById(R.id.nav_1), findViewById<TextView>(R.id.nav_2), findViewById(R.id.nav_3), findViewById(R.id.nav_4)).requireNoNulls()
        icons = listOf(findViewById(R.id.icon_1), findViewById<ImageView>(R.id.icon_2), findViewById(R.id.icon_3), findViewById(R.id.icon_4)).requireNoNulls()
        // Only the text views get click listeners; taps on the icons are not handled here.
        texts.forEach {
            it.setOnClickListener(this)
        }
        refreshDot2()
        // Applies the icons for tab 0; the observable stays silent because the value does not
        // change.
        index = currentIndex
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and unregistering on detach means unread events reach this view
        // only while it is on screen.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    fun setOnNavIndexChangedListener(listener: OnNavIndexChangedListener) {
        indexChangedListener = listener
    }

    fun setOnClickNavBarInterceptor(interceptor: OnClickNavBarInterceptor) {
        clickNavBarInterceptor = interceptor
    }

    override fun onClick(v: View?) {
        val index: Int? = when (v?.id) {
            R.id.nav_1 -> 0
            R.id.nav_2 -> 1
            R.id.nav_3 -> 2
            R.id.nav_4 -> 3
            else -> null
        }
        index?.let {
            // A null interceptor always allows the switch; an interceptor returning true consumes
            // the click and the index stays.
            if (clickNavBarInterceptor == null || !clickNavBarInterceptor!!.onClickNavBarIntercept(it)) {
                this.index = it
            }
        }
    }

    private fun refreshDot2() {
        val count = noticeManager.unreadCount
        // The dot is shown only for a positive count; zero hides it with GONE, so it takes no
        // space.
        findViewById<View>(R.id.dot_2).visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * MAIN delivery keeps the visibility change on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Any other action string is ignored.
        when (event.action) {
            "event_notice_unread_changed" -> refreshDot2()
        }
    }

    interface OnNavIndexChangedListener {
        fun onNavIndexChanged(index: Int)
    }

    interface OnClickNavBarInterceptor {
        /**
         * Return true to block the tab switch.
         */
        fun onClickNavBarIntercept(index: Int): Boolean
    }
}
