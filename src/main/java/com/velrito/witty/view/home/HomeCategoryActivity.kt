/*
 * Shows one course category that arrives as JSON in the launch intent, with its name in the title
 * bar, its background image, and a swipeable list of course tabs. onCreate parses the category,
 * keeps its value as the course type, then builds the views and listeners. The tab titles and
 * per-tab stage filters are built as two parallel lists; the navigator adapter reads the titles,
 * while the pager adapter gets the filters and passes each one, with the course type, to a
 * CategoryListFragment. Page-change events from the ViewPager2 are forwarded to the MagicIndicator
 * so the tab strip follows swipes.
 */
package com.velrito.witty.view.home

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.net.http.response.CourseCategory
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragmentAdapter
import com.velrito.witty.widget.TitleBar
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

class HomeCategoryActivity : BaseActivity() {
    companion object {
        const val COURSE_CATEGORY = "course_category"

        /**
         * The category travels as a JSON string extra under COURSE_CATEGORY, which onCreate parses
         * back with fromJson.
         */
        fun launch(context: Context, courseCategory: CourseCategory) {
            val intent = Intent(context, HomeCategoryActivity::class.java)
            intent.putExtra(COURSE_CATEGORY, courseCategory.toJson())
            context.startActivity(intent)
        }
    }

    /**
     * Lazy, so the navigator is created on first use in initView, after the activity exists; it
     * gets 24 dip of padding on each side of the tab strip.
     */
    private val commonNavigator: CommonNavigator by lazy {
        CommonNavigator(this).also {
            it.setLeftPadding(it.dip(24))
            it.setRightPadding(it.dip(24))
        }
    }

    private var courseCategory: CourseCategory? = null
    private var courseType: String = ""

    /**
     * Each page item is a stage list, or null for the unfiltered tab, and it is handed with
     * courseType to the fragment for that position.
     */
    inner class MyPagerAdapter : BaseFragmentAdapter<ArrayList<String>?>(supportFragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            return CategoryListFragment.newInstance(courseType, getItem(position))
        }
    }

    private val pagerAdapter: MyPagerAdapter by lazy { MyPagerAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_category)

        courseCategory = intent.getStringExtra(COURSE_CATEGORY)?.fromJson(CourseCategory::class.java)
        // If the extra is missing or the category has no value, courseType falls back to an empty
        // string rather than null.
        courseType = courseCategory?.value ?: ""
        initView()
        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(COURSE_CATEGORY, courseCategory?.toJson())
    }

    private fun initView() {
        findViewById<TitleBar>(R.id.title_bar).setTitleText(courseCategory?.name ?: "")
        findViewById<ShapeableImageView>(R.id.image).loadImage(courseCategory?.background)
        findViewById<ViewPager2>(R.id.viewpager).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        findViewById<ViewPager2>(R.id.viewpager).adapter = pagerAdapter
        // titles and fragmentList must stay the same length and order, since tab index i in the
        // navigator selects pager page i. Signed out, there is one tab with a null filter. Signed
        // in, there is a second tab whose filter comes from getChildFitStage.
        val titles = arrayListOf("全部")
        val fragmentList = arrayListOf<ArrayList<String>?>(null)
        if (accountManager.currentAccount != null) {
            // The title uses the current child's name, or a fixed fallback word when there is no
            // child or name.
            titles.add("适合${familyManager.currentChild?.childInfo?.name ?: "孩子"}的课程")
            fragmentList.add(getChildFitStage())
        }
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount() = titles.size

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = SimplePagerTitleView(context)
                simplePagerTitleView.text = titles[index]
                simplePagerTitleView.normalColor = ContextCompat.getColor(context, R.color.colorTitle)
                simplePagerTitleView.selectedColor = ContextCompat.getColor(context, R.color.colorTheme)
                simplePagerTitleView.typeface = Typeface.DEFAULT_BOLD
                simplePagerTitleView.textSize = 14F
                // A tab click only moves the pager; the page-change callback in initListener then
                // updates the indicator.
                simplePagerTitleView.setOnClickListener {
                    findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(index)
                }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed 31 dip width, whatever the title width
                // is.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineWidth = context.dip(31F)
                indicator.lineHeight = context.dip(2F)
                indicator.roundRadius = context.dip(4)
                indicator.setColors(ContextCompat.getColor(context, R.color.colorTheme))
                return indicator
            }
        }
        findViewById<MagicIndicator>(R.id.magic_indicator).navigator = commonNavigator
        // The pages are added after the navigator is attached, so both are built from the same two
        // lists.
        pagerAdapter.addAll(fragmentList)
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        // MagicIndicator does not watch the pager itself, so all three scroll events are passed on
        // here; without this the tab highlight would not move on swipe.
        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                findViewById<MagicIndicator>(R.id.magic_indicator).onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                findViewById<MagicIndicator>(R.id.magic_indicator).onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                findViewById<MagicIndicator>(R.id.magic_indicator).onPageScrollStateChanged(state)
            }
        })
    }

    /**
     * Returns an empty list when there is no category. With no child or birthday, 0L is passed to
     * fitAgeStages as the birthday.
     */
    private fun getChildFitStage(): ArrayList<String> {
        val stages = arrayListOf<String>()
        courseCategory?.let {
            stages.addAll(it.fitAgeStages(familyManager.currentChild?.childInfo?.birthday ?: 0L))
        }
        return stages
    }
}
