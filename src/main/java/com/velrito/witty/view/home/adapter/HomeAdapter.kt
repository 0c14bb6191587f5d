/*
 * Renders a home screen from one untyped item list. getItemViewType picks a row type from each
 * item's runtime class, and onCreateViewHolder and onBindViewHolder map that type to an inner
 * holder and cast the item back. Several holders read the adapter's whole `items` list, for side
 * margins or the buy-button label, so a row's look can change when other items move. The banner
 * row owns a Timer that is cancelled on recycle and on each rebind. onTeacherMomentChange reaches
 * live teacher rows through the RecyclerView captured in onAttachedToRecyclerView.
 */
package com.velrito.witty.view.home.adapter

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.margin
import com.velrito.witty.common.ext.runGlobalMain
import com.velrito.witty.common.ext.statusBarHeight
import com.velrito.witty.common.ext.toSimplicityNumber
import com.velrito.witty.common.ext.visible
import com.velrito.witty.common.ext.width
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.other.LinkHandler
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.course.Price
import com.velrito.witty.model.course.displayStage
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.net.http.response.BannerModel
import com.velrito.witty.net.http.response.CourseCategory
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.view.base.BasePagerAdapter
import com.velrito.witty.view.child.HorizontalIconList
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.view.home.HomeCategoryActivity
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.view.moment.MomentVM
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyTextView
import java.util.Timer

/**
 * momentVM is used only by ChildHolder.clickLike to send like and unlike requests.
 */
class HomeAdapter(val momentVM: MomentVM) : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    companion object {
        /**
         * In milliseconds, used both as the first delay and as the repeat interval, so the first
         * roll comes 5 s after bind and then every 5 s.
         */
        private const val BANNER_ROLL_PERIOD: Long = 5000

        /**
         * Placeholder rows are created but never bound, so onBindViewHolder has no branch for this
         * type.
         */
        private const val VIEW_TYPE_PLACEHOLDER = -1
        private const val VIEW_TYPE_SECTION = 0
        private const val VIEW_TYPE_BANNERS = 1
        private const val VIEW_TYPE_CATEGORY = 2
        private const val VIEW_TYPE_CONTENT = 3
        private const val VIEW_TYPE_COURSE = 4
        private const val VIEW_TYPE_TEACHERS = 5
        private const val VIEW_TYPE_CHILD = 6
    }

    /**
     * Order matters: any List is tested first, so a List never reaches the single-item branches. A
     * list whose first element is a BannerModel becomes the carousel, and every other list is
     * taken as teacher moments. An empty list makes first() throw. A lone BannerModel becomes a
     * content tile, and anything unmatched, such as a MomentModel, becomes a child row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            is List<*> -> {
                if (item.first() is BannerModel)
                    VIEW_TYPE_BANNERS
                else
                    VIEW_TYPE_TEACHERS
            }
            is Int -> VIEW_TYPE_PLACEHOLDER
            is String -> VIEW_TYPE_SECTION
            is CourseContainer -> VIEW_TYPE_COURSE
            is CourseCategory -> VIEW_TYPE_CATEGORY
            is BannerModel -> VIEW_TYPE_CONTENT
            else -> VIEW_TYPE_CHILD
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_PLACEHOLDER -> PlaceholderHolder(parent.inflate(R.layout.item_home_placeholder))
            VIEW_TYPE_SECTION -> SectionHolder(parent.inflate(R.layout.item_home_section))
            VIEW_TYPE_BANNERS -> BannersHolder(parent.inflate(R.layout.item_home_banners))
            VIEW_TYPE_CATEGORY -> CategoryHolder(parent.inflate(R.layout.item_home_category))
            VIEW_TYPE_CONTENT -> ContentHolder(parent.inflate(R.layout.item_home_content))
            VIEW_TYPE_COURSE -> CourseHolder(parent.inflate(R.layout.item_home_course))
            // TeachersHolder casts its item view to RecyclerView, so the root of this layout must
            // be a RecyclerView.
            VIEW_TYPE_TEACHERS -> TeachersHolder(parent.inflate(R.layout.item_home_teachers))
            else -> ChildHolder(parent.inflate(R.layout.item_home_child))
        }
    }

    /**
     * The type is recomputed from the item, so the cast always matches the holder made for it. The
     * List casts are unchecked because of generic erasure; they hold only because getItemViewType
     * looked at the first element.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_SECTION -> (holder as SectionHolder).bind(getItem(position) as String)
            VIEW_TYPE_BANNERS -> (holder as BannersHolder).bind(getItem(position) as List<BannerModel>)
            VIEW_TYPE_CATEGORY -> (holder as CategoryHolder).bind(getItem(position) as CourseCategory)
            VIEW_TYPE_CONTENT -> (holder as ContentHolder).bind(getItem(position) as BannerModel, position)
            VIEW_TYPE_COURSE -> (holder as CourseHolder).bind(getItem(position) as CourseContainer)
            VIEW_TYPE_TEACHERS -> (holder as TeachersHolder).bind(getItem(position) as List<MomentModel>)
            VIEW_TYPE_CHILD -> (holder as ChildHolder).bind(getItem(position) as MomentModel, position)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // A recycled banner row stops rolling; binding it again starts a new timer.
        (holder as? BannersHolder)?.timer?.cancel()
    }

    /**
     * Kept so onTeacherMomentChange can look up bound view holders.
     */
    private var rv: RecyclerView? = null
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.rv = recyclerView
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
     * teacher rows currently on screen receive the update.
     */
    fun onTeacherMomentChange(momentModel: MomentModel) {
        for (i in 0 until itemCount) {
            when (val vh = rv?.findViewHolderForAdapterPosition(i)) {
                is TeachersHolder -> vh.onMomentChange(momentModel)
            }
        }
    }


    /**
     * Used for Int items; it shows the layout as inflated and carries no data.
     */
    inner class PlaceholderHolder(vi: View) : RecyclerView.ViewHolder(vi)

    inner class SectionHolder(vi: View) : RecyclerView.ViewHolder(vi) {

        private val title: TextView = vi.findViewById(R.id.title)
        private val more: TextView = vi.findViewById(R.id.more)

        fun bind(section: String) {
            title.text = section
            // The "more" link shows only when there is an account and the title contains "风采"; in
            // every other case it is gone.
            more.visibility = if (!accountManager.hasAccount || !section.contains("风采")) View.GONE else View.VISIBLE
        }

        init {
            // The title is read from the adapter at click time through doWithPosition, not
            // captured at bind. Titles other than the two listed ignore the click. Both switch the
            // main screen with clickNav(2, …) and differ only in the event payload, 2 or 0.
            more.setOnClickListener { v ->
                doWithPosition {
                    val item = getItem(it) as String
                    when (item) {
                        "老师风采" -> (v.context as? MainActivity)?.clickNav(2, Event("event_change_moment_pager", 2))
                        "宝贝风采" -> (v.context as? MainActivity)?.clickNav(2, Event("event_change_moment_pager", 0))
                    }
                }
            }
        }
    }

    inner class BannersHolder(vi: View) : RecyclerView.ViewHolder(vi) {

        val pager: ViewPager = vi.findViewById(R.id.pager)
        private val indicatorLayout: LinearLayout = vi.findViewById(R.id.indicator_layout)

        /**
         * The selected dot is 14×4 dp, the others 4×4 dp, each with 1 dp on both sides.
         */
        private val dp14 = itemView.context.dip(14)
        private val dp1 = itemView.context.dip(1)
        private val dp4 = itemView.context.dip(4)

        /**
         * The last selected page. It survives rebinds so the pager can return to it, and the timer
         * steps from it.
         */
        var bannerIndex = 0
        /**
         * True while the user drags, so the timer skips its tick instead of fighting the gesture.
         */
        var bannerDragging = false

        /**
         * Cancelled in bind and in onViewRecycled, so at most one timer rolls this pager.
         */
        var timer: Timer? = null

        init {
            // banner顶部间距是状态栏高度加16dp
            pager.margin(top = pager.context.statusBarHeight + pager.context.dip(16))

            this.pager.setPageTransformer(true) { view, position ->
                if (position >= -1 && position <= 0) { // [-1,0]
                    // 对应前一页动画，缩小
                    val a = 1 + 0.1f * position
                    // Pages left of centre shrink with distance: position -0.5 gives 1 + 0.1 ×
                    // -0.5 = 0.95.
                    view.scaleX = a
                    view.scaleY = a
                } else if (position > 0 && position <= 1) { // (0,1]
                    // Pages to the right mirror this: position 0.3 gives 1 - 0.03 = 0.97.
                    val b = 1 - 0.1f * position
                    view.scaleX = b //  [0.9 , 1]
                    view.scaleY = b
                } else {
                    // Both branches reach 0.9 at ±1, so pages further away keep that scale with no
                    // jump.
                    view.scaleX = 0.9f
                    view.scaleY = 0.9f
                }
            }
        }

        /**
         * Each bind builds fresh page views and a new pager adapter from the given banners.
         */
        fun bind(banners: List<BannerModel>) {
            val pagerViews = ArrayList<View>()
            for (banner in banners) {
                pagerViews.add(getItem(banner))
            }
            pager.adapter = BasePagerAdapter(pagerViews)

            // The page is restored only if it still exists. With bannerIndex 3 and two banners,
            // the pager stays on the new adapter's default page.
            if (bannerIndex < pagerViews.size)
                pager.currentItem = bannerIndex

            // setupIndicator always marks dot 0 as selected. Later changes come from
            // onPageSelected.
            setupIndicator(banners.size)
            val bannerLoop = false
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    when (state) {
                        ViewPager.SCROLL_STATE_IDLE -> {
                            // Going idle clears the drag flag so the next timer tick can roll
                            // again.
                            bannerDragging = false
                            if (bannerLoop) {
                                if (bannerIndex == 0) {
                                    pager.setCurrentItem(pagerViews.size - 2, false)
                                } else if (bannerIndex == pagerViews.size - 1) {
                                    pager.setCurrentItem(1, false)
                                }
                            }
                        }
                        ViewPager.SCROLL_STATE_DRAGGING -> bannerDragging = true
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    // Stored so the timer's next step and a later rebind start from the page the
                    // user last saw.
                    bannerIndex = position
                    if (bannerLoop) {
                        when {
                            position == 0 -> updateIndicator(banners.size - 1)
                            position == pagerViews.size - 1 -> updateIndicator(0)
                            else -> updateIndicator(position - 1)
                        }
                    } else {
                        // Each page maps straight to its dot: page 2 selects dot 2.
                        updateIndicator(position)
                    }
                }
            })

            // Auto-roll runs only with two or more pages. Any earlier timer is cancelled first so
            // a rebind does not leave two timers running, nor one rolling a single page.
            timer?.cancel()
            timer = null
            if (pagerViews.size > 1) {
                // The timer's action runs on the Timer's own thread. The pager is touched only
                // inside runGlobalMain.
                timer = kotlin.concurrent.timer(initialDelay = BANNER_ROLL_PERIOD, period = BANNER_ROLL_PERIOD) {
                    runGlobalMain {
                        if (!bannerDragging) {
                            // Wraps from the last page back to the first. With three banners the
                            // pages go 0, 1, 2, 0, and so on.
                            if (pager.currentItem == pagerViews.size - 1) {
                                pager.currentItem = 0
                            } else {
                                pager.currentItem = bannerIndex + 1
                            }
                        }
                    }
                }
            }
        }

        /**
         * Within this holder this overload builds one standalone page view for a banner. Tapping
         * the image follows banner.url through LinkHandler; a null url makes the tap do nothing.
         */
        private fun getItem(banner: BannerModel): View {
            val view = View.inflate(itemView.context, R.layout.item_home_banner, null)
            val imgView = view.findViewById<ImageView>(R.id.image)
            imgView.loadImage(banner.image)
            imgView.setOnClickListener {
                banner.url?.let { url -> LinkHandler.handleSchema(it.context, url) }
            }
            return view
        }

        /**
         * Clears old dots first, so a rebind with fewer banners does not keep extra dots.
         */
        private fun setupIndicator(count: Int) {
            indicatorLayout.removeAllViews()
            for (i in 0 until count) {
                val tmpView = View(itemView.context)
                if (i == 0) {
                    val lp = LinearLayout.LayoutParams(dp14, dp4)
                    tmpView.layoutParams = lp
                    tmpView.setBackgroundResource(R.drawable.shape_banner_indicator_select)
                } else {
                    val lp = LinearLayout.LayoutParams(dp4, dp4)
                    tmpView.layoutParams = lp
                    tmpView.setBackgroundResource(R.drawable.shape_banner_indicator)
                }
                tmpView.margin(left = dp1, right = dp1)
                indicatorLayout.addView(tmpView)
            }
        }

        /**
         * Only the dot at index is widened to 14 dp. An index outside 0 until childCount leaves
         * every dot small.
         */
        fun updateIndicator(index: Int) {
            for (i in 0 until indicatorLayout.childCount) {
                val childView = indicatorLayout.getChildAt(i)
                if (i == index) {
                    childView.width(dp14)
                    childView.setBackgroundResource(R.drawable.shape_banner_indicator_select)
                } else {
                    childView.width(dp4)
                    childView.setBackgroundResource(R.drawable.shape_banner_indicator)
                }
            }
        }
    }

    inner class CategoryHolder(vi: View) : RecyclerView.ViewHolder(vi) {
        private val icon: ImageView = vi.findViewById(R.id.icon)
        private val tvName: TextView = vi.findViewById(R.id.tv_name)

        fun bind(category: CourseCategory) {
            icon.loadImage(category.icon)
            tvName.text = category.name
        }

        init {
            // The category is read at click time, so the launched screen gets whatever item is at
            // that position when tapped.
            vi.setOnClickListener {
                doWithPosition { p ->
                    val item = getItem(p) as CourseCategory
                    HomeCategoryActivity.launch(it.context, item)
                }
            }
        }
    }

    /**
     * Shows a single BannerModel item as a half-width tile; tapping it follows the banner url if
     * it has one.
     */
    inner class ContentHolder(vi: View) : RecyclerView.ViewHolder(vi) {
        private val image: ImageView = vi.findViewById(R.id.image)
        private val content: TextView = vi.findViewById(R.id.content)

        init {
            vi.setOnClickListener {
                doWithPosition { p ->
                    val url = (getItem(p) as BannerModel).url
                    url?.let { url -> LinkHandler.handleSchema(it.context, url) }
                }
            }
        }

        fun bind(banner: BannerModel, position: Int) {
            // 求内容部分的index
            val contentIndex = (items.indexOfFirst { it is BannerModel } - position) % 2
            val leftMargin = if (contentIndex == 0) itemView.context.dip(16) else itemView.context.dip(8)
            val rightMargin = if (contentIndex == 0) itemView.context.dip(8) else itemView.context.dip(16)
            itemView.margin(left = leftMargin, right = rightMargin)

            image.loadImage(banner.image)
            content.text = banner.title
        }
    }

    inner class CourseHolder(vi: View) : RecyclerView.ViewHolder(vi) {

        private val image: ImageView = vi.findViewById(R.id.image)
        private val tvTitle: TextView = vi.findViewById(R.id.tv_title)
        private val tvTag: WittyTextView = vi.findViewById(R.id.tv_tag)
        private val tvDesc: TextView = vi.findViewById(R.id.tv_desc)
        private val tvPrice: TextView = vi.findViewById(R.id.tv_price)
        private val tvOriginalPrice: TextView = vi.findViewById(R.id.tv_original_price)
        val btnBuy: WittyButton = vi.findViewById(R.id.btn_buy)

        init {
            //划掉原价
            tvOriginalPrice.paint.flags = tvOriginalPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            vi.setOnClickListener {
                btnBuy.performClick()//点击整个item也是点击购买
            }

            btnBuy.setOnClickListener { v ->
                doWithPosition { p ->
                    val course = getItem(p) as? CourseContainer ?: return@doWithPosition
                    // Type 0 opens a group and any other type opens a package. Nothing opens if
                    // that part is null. The last argument is true only when bind has set the
                    // button to "限时抢购", so the label decides the flag the detail screen receives.
                    if (course.type == 0) {
                        course.group?.let { CourseDetailActivity.launchForCourse(v.context, it, btnBuy.text == "限时抢购") }
                    } else {
                        course.`package`?.let { CourseDetailActivity.launchForPackage(v.context, it, btnBuy.text == "限时抢购") }
                    }
                }
            }
        }

        /**
         * Type 0 reads group fields, including tag and intro. Any other type reads the package and
         * always gets no tag and an empty intro.
         */
        fun bind(course: CourseContainer) {
            val cover: String
            val name: String
            val displayStage: String?
            val intro: String?
            val price: Price?
            if (course.type == 0) {
                cover = course.group?.cover ?: ""//封面
                name = course.group?.name ?: ""//名
                displayStage = course.group?.displayStage//标签
                intro = course.group?.intro ?: ""//简介
                price = course.group?.price
            } else {
                cover = course.`package`?.cover ?: ""
                name = course.`package`?.name ?: ""
                displayStage = null
                intro = ""
                price = course.`package`?.price
            }
            image.loadImage(cover)
            tvTitle.text = name
            // The tag is hidden when displayStage is null or empty, which is always the case for
            // packages.
            if (displayStage.isNullOrEmpty()) {
                tvTag.gone()
            } else {
                tvTag.visible()
                tvTag.text = displayStage
            }
            tvDesc.text = intro
            // With no price the text falls back to "0.0".
            tvPrice.text = price?.realPriceYuan() ?: "0.0"
            // A null price counts as a reduction of 0, so the struck-through original price shows
            // only for a positive reduction.
            if ((price?.reduction ?: 0L) > 0L) {
                tvOriginalPrice.visible()
                tvOriginalPrice.text = "￥" + price?.originalPriceYuan()
            } else {
                tvOriginalPrice.gone()
            }

            // 先判断是否有特惠专区模块，再判断是否有精品推荐模块
            val index = items.indexOf("特惠专区")
            val index2 = items.indexOf("精品推荐")
            // With no "特惠专区" section every course says "立即购买". With that section but no "精品推荐",
            // every course says "限时抢购". With both, rows after the "精品推荐" header say "立即购买" and
            // earlier rows say "限时抢购". For example, with the headers at 3 and 8, position 5 gets
            // "限时抢购" and position 10 gets "立即购买".
            if (index == -1) {
                btnBuy.text = "立即购买"
            } else if (index2 == -1) {
                btnBuy.text = "限时抢购"
            } else btnBuy.text = if (adapterPosition > index2) "立即购买" else "限时抢购"
        }
    }

    inner class TeachersHolder(vi: View) : RecyclerView.ViewHolder(vi) {

        /**
         * The whole item view is the horizontal list, so no child lookup is needed.
         */
        private val list: RecyclerView = vi as RecyclerView
        private val adapter = HomeTeacherAdapter()

        init {
            list.layoutManager = LinearLayoutManager(list.context, RecyclerView.HORIZONTAL, false)
            // No animator, so replacing a moment in onMomentChange redraws that card without a
            // change animation.
            list.itemAnimator = null
            list.adapter = adapter
        }

        fun bind(teachers: List<MomentModel>) {
            adapter.reset(teachers)
        }

        fun onMomentChange(momentModel: MomentModel) {
            // Finds the card by id and casts every item to MomentModel, so this adapter must hold
            // only moments.
            val findItem = adapter.items.find { (it as MomentModel).id == momentModel.id } as? MomentModel
            findItem?.let {
                val index = adapter.indexOf(it)
                // The index is checked before set, so a moment that is not found (index -1)
                // changes nothing.
                if (index >= 0 && index < adapter.itemCount) {
                    adapter.set(index, momentModel)
                }
            }
        }
    }

    inner class ChildHolder(vi: View) : RecyclerView.ViewHolder(vi) {
        private val image: ImageView = vi.findViewById(R.id.image)
        private val name: TextView = vi.findViewById(R.id.tv_name)
        private val like: TextView = vi.findViewById(R.id.tv_like_num)
        private val crownLayout: HorizontalIconList = vi.findViewById(R.id.crown_layout)

        init {
            // Opens the details screen for the moment at this row's position when tapped.
            image.setOnClickListener { v ->
                doWithPosition {
                    val item = getItem(it) as MomentModel
                    MomentDetailsActivity.launch(v.context, item)
                }
            }
            like.setOnClickListener {
                doWithPosition {
                    clickLike(it)
                }
            }
        }

        fun bind(child: MomentModel, position: Int) {
            // 求child部分的index
            val aPosition = items.indexOfFirst { it is MomentModel }
            // This uses the same parity rule as content tiles, counted from the first MomentModel.
            // With it at 10, position 10 gets 16 dp left and 8 dp right, and 11 gets 8 dp left and
            // 16 dp right. The teacher row holds a List, so it is not counted.
            val childIndex = (aPosition - position) % 2
            val leftMargin = if (childIndex == 0) itemView.context.dip(16) else itemView.context.dip(8)
            val rightMargin = if (childIndex == 0) itemView.context.dip(8) else itemView.context.dip(16)
            itemView.margin(left = leftMargin, right = rightMargin)

            // The cover is the first content's image, or null when there are no contents.
            val url = child.contents?.firstOrNull()?.image
            image.loadImage(url)
            name.text = child.senderName
            // At most three medal icons. A medal without a target gives an empty URL entry, and a
            // missing chain passes null.
            crownLayout.setIconUrlList(child.child?.childInfo?.medals?.take(3)?.map { it.target?.img ?: "" })
            val liked = child.liked
            like.text = child.likeCount.toSimplicityNumber()
            // The like count and icon both come from the model, so they change only after
            // clickLike stores the returned moment.
            like.setCompoundDrawablesRelativeWithIntrinsicBounds(if (liked) R.drawable.svg_liked else R.drawable.svg_like, 0, 0, 0)
        }

        /**
         * The current liked state decides whether to unlike or like. The loading shown here is
         * dismissed in either callback. A non-null result replaces the item at the position taken
         * at click time; a null result leaves the row as it was.
         */
        fun clickLike(position: Int) {
            val child = getItem(position) as MomentModel
            (itemView.context as? BaseActivity)?.showLoading()
            if (child.liked) {
                momentVM.unlikeMoment(child) { res ->
                    (itemView.context as? BaseActivity)?.dismissLoading()
                    res?.let { set(position, res) }
                }
            } else {
                momentVM.likeMoment(child) { res ->
                    (itemView.context as? BaseActivity)?.dismissLoading()
                    res?.let { set(position, res) }
                }
            }
        }
    }

}
