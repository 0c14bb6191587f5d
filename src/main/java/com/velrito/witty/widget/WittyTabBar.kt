/*
 * Builds a row of bold TextView tabs from a comma-separated XML attribute or from setTabs, lays
 * them out horizontally with a fixed gap, and draws a rounded divider midway between neighbors.
 * The select property holds the single selection state: any change recolors the tabs and calls
 * selectChangeCallBack. Its setter is private, so only tab clicks, setTabs and attached pager
 * listeners move it. A tab click sets select and then moves an attached ViewPager or ViewPager2,
 * whose onPageSelected echoes the same index back; the observable ignores that echo because the
 * value did not change.
 */
package com.velrito.witty.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.sp
import kotlin.math.max
import kotlin.properties.Delegates

/*
* 自定义 TabBar
* 可与 ViewPager 和 ViewPager2 搭配使用
* 目前仅实现高度自适应，宽度不自适应
* 有需求可直接在 Xml 调整 Gravity
* */
class WittyTabBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {


    /**
     * Tallest measured tab height seen so far; it sets the bar's own height and is the box each
     * tab is vertically centered in.
     */
    private var tabMaxHeight = 0


    // 接口回调 Tab 改变
    var selectChangeCallBack: ((Int) -> Unit)? = null

    private var viewPager: ViewPager? = null
    private var viewPager2: ViewPager2? = null

    // 传入的 Tab List
    private val tabs = ArrayList<String>()
    // 生成的 View List
    private val views = ArrayList<TextView>()

    // 风格默认设置
    // 参数可通过 Xml 修改
    private var tabDistance = context.dip(21).toFloat()
    private var textColor = ContextCompat.getColor(context, R.color.colorTitle)
    private var textSelectColor = ContextCompat.getColor(context, R.color.colorTheme)
    private var textSize = context.sp(16).toFloat()
    private var showDivider = true
    /**
     * A value of 1 centers the tab row horizontally in onLayout; any other value starts the row at
     * the left edge.
     */
    private var tabGravity = 1

    // 当前 Tab 被选择时的属性改变监听
    var select : Int by Delegates.observable(-1) { property, oldValue, newValue ->
        if (newValue != oldValue) {
            selectChangeCallBack?.invoke(newValue)
            setText()
        }
    }
        private set

    // 需要调用 draw 方法进行绘制
    private val paint = Paint()

    init {
        // ViewGroups skip onDraw by default; clearing this flag is what lets the dividers be
        // drawn.
        setWillNotDraw(false)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WittyTabBar, defStyleAttr, 0)
        tabDistance = typedArray.getDimension(R.styleable.WittyTabBar_tab_distance, tabDistance)
        textColor = typedArray.getColor(R.styleable.WittyTabBar_widget_text_color, textColor)
        textSelectColor = typedArray.getColor(R.styleable.WittyTabBar_widget_text_select_color, textSelectColor)
        textSize = typedArray.getDimension(R.styleable.WittyTabBar_widget_text_size, textSize)
        showDivider = typedArray.getBoolean(R.styleable.WittyTabBar_widget_show_divider, showDivider)
        tabGravity = typedArray.getInteger(R.styleable.WittyTabBar_widget_tab_gravity, tabGravity)
        // A value such as "A,B,C" yields three tabs; split does not trim, so "A, B" gives a second
        // tab that keeps its leading space.
        typedArray.getString(R.styleable.WittyTabBar_tabs)?.let {
            it.split(",").forEach { text ->
                tabs.add(text)
            }
            setTabs(tabs)
        }
        typedArray.recycle()

        paint.color = ContextCompat.getColor(context, R.color.colorDivider)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        // super.onMeasure has already measured the children, so their measuredHeight values are
        // current here; the width comes straight from the spec and does not wrap the tabs.
        views.forEach {
            tabMaxHeight = max(tabMaxHeight, it.measuredHeight)
        }

        setMeasuredDimension(viewWidth, tabMaxHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var viewWidth = 0f

        views.forEach {
            viewWidth += it.measuredWidth
        }
        // Example: tabs 60, 80 and 60 px wide with a 21 px gap total 200 + 42 = 242 px; in a 400
        // px wide bar with gravity 1, the first tab starts at (400 - 242) / 2 = 79.
        viewWidth += tabDistance * (views.size - 1)

        // Tab 居中关键
        var viewLeft = 0f
        if (tabGravity == 1) {
            viewLeft = ((measuredWidth - viewWidth) / 2)
        }

        for (i in views.indices) {
            val view = views[i]
            // Centers each tab vertically: a 40 px tab in a 50 px bar gets top 5.
            val viewTop = (tabMaxHeight - view.measuredHeight) / 2
            view.layout(viewLeft.toInt(), viewTop, (viewLeft + view.measuredWidth).toInt(), viewTop + view.measuredHeight)
            viewLeft += view.measuredWidth + tabDistance
        }

    }

    fun setTabs(tabList: List<String>) {
        if (tabList.isNotEmpty()) {
            // An empty list is ignored and the current tabs stay; otherwise every child view is
            // removed, not only earlier tabs.
            removeAllViews()
            views.clear()

            for (tab in tabList) {
                val view = getTabTextView(tab)
                addView(view)
                views.add(view)
            }

            if (views.size > 0) {
                // If select was already 0, the observable does not fire and setText does not run,
                // so the first tab is colored here directly; the other new tabs keep the
                // unselected color from getTabTextView.
                select = 0
                views[0].setTextColor(textSelectColor)
            }

            views.forEachIndexed { index, textView ->
                textView.setOnClickListener {
                    // Clicking the already selected tab does nothing; otherwise the selection
                    // changes first and the pager follows.
                    if (index != select) {
                        it.repeatClickLock()
                        select = index
                        viewPager?.setCurrentItem(index)
                        viewPager2?.setCurrentItem(index)
                    }
                }
            }
            invalidate()
        }

    }

    // 生成对应的 TabView
    private fun getTabTextView(text: String): TextView {
        val tabText = TextView(context)
        tabText.text = text
        tabText.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tabText.includeFontPadding = false
        tabText.typeface = Typeface.DEFAULT_BOLD
        tabText.setTextColor(textColor)
        // Pixel units are used because textSize already holds a converted dimension from dip, sp
        // or the XML attribute.
        tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        return tabText
    }

    private fun setText() {
        if (views.isNotEmpty() && select != -1) {
            views.forEach {
                it.setTextColor(textColor)
            }
            // The bound check skips highlighting when a pager reports a page index beyond the
            // number of tabs.
            if (select < views.size) views[select].setTextColor(textSelectColor)
        }
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // 绘制分割线
        if (views.isNotEmpty() && select != -1 && showDivider) {
            views.forEachIndexed { index, it ->
                if (index != views.size - 1) {
                    // Each divider is 2 dp wide, centered in the gap after its tab and inset 4 dp
                    // from the tab's top and bottom; the last tab has no gap after it and gets
                    // none.
                    canvas?.drawRoundRect(
                        it.right + tabDistance / 2 - context.dip(1f),
                        it.top + context.dip(4f).toFloat(),
                        it.right + tabDistance / 2 + context.dip(1f),
                        it.bottom - context.dip(4f).toFloat(),
                        5f, 5f, paint)
                }

            }
        }
    }

    fun setupWithViewPager(viewpager: ViewPager) {
        // Keeping the pager lets tab clicks call setCurrentItem, and its onPageSelected sets
        // select, so swipes move the highlight too.
        viewPager = viewpager
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                select = position
            }

        })
    }

    fun setupWithViewPager2(viewpager: ViewPager2) {
        // Sets up the same two-way link as setupWithViewPager, through ViewPager2's page change
        // callback.
        viewPager2 = viewpager
        viewpager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                select = position
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }


        })
    }

}
