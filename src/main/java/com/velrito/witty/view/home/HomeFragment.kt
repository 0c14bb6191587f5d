/*
 * Builds the home screen as one mixed list on a four-column grid and keeps it current. loadData
 * asks HomeVM for the home content and flattens it into `result`, which holds banner lists,
 * categories, an Int marker, section header strings, course items and moments. It then hands that
 * list to HomeAdapter, and the span lookup reads the same list to size each cell. Scrolling to the
 * end pages in more moments through getMoments, and pageIndex, hasMore and loadingMore keep those
 * requests in step. EventBus events, received only between onViewCreated and onDestroyView, patch
 * single rows or reload the screen.
 */
package com.velrito.witty.view.home

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getMoments
import com.velrito.witty.net.http.response.CourseCategory
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.dialog.TelDialog
import com.velrito.witty.view.home.adapter.HomeAdapter
import com.velrito.witty.view.moment.MomentVM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment: BaseFragment(R.layout.fragment_home) {

    companion object {
        const val TAG = "HomeFragment"

        /**
         * Serves both as the request size and as the hasMore threshold: a page of 4 items means
         * another page may exist, while 3 stops paging.
         */
        private const val PAGE_SIZE = 4
    }

    /**
     * Created once per fragment rather than per view, with a MomentVM tied to the fragment's
     * lifecycleScope, so the same adapter is attached again by initView each time a new view is
     * created.
     */
    private val adapter: HomeAdapter by lazy {
        val vm = MomentVM(requireContext(), lifecycleScope)
        HomeAdapter(vm)
    }

    private val homeVM: HomeVM by lazy { HomeVM() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        // Recycles the rows, which stops the banner row's timer; a new view binds them again.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = null
        super.onDestroyView()

        // Pairs with the register call in onViewCreated, so each view lifetime registers exactly
        // once; EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        EventBus.getDefault().register(this)

        initView()
        initListener()

        loadData()
    }

    private fun initView() {
        val layoutManager = GridLayoutManager(requireContext(), 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {

                // Reads `result` instead of the adapter, so both must hold the same items in the
                // same order, which is why loadMore appends to both. For example, a banner list,
                // header String, Int marker or CourseContainer fills the row with 4 spans, a
                // CourseCategory takes 1 so four fit per row, and anything else, such as a moment
                // or discount item, takes 2.
                val data = result.get(position)
                when (data) {
                    is String, is List<*>, is CourseContainer, is Int -> {
                        return 4
                    }
                    is CourseCategory -> {
                        return 1
                    }
                    else -> {
                        return 2
                    }
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no animator, notifyItemChanged and set calls from onEventBus redraw rows in place.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadData()
        }

        requireView().findViewById<ImageView>(R.id.image_call).setOnClickListener {
            TelDialog(requireContext(), "400-000-0000").show()
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Checks only once scrolling stops. GridLayoutManager extends
                    // LinearLayoutManager, so the cast succeeds and more moments load once the
                    // last position is visible.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        (recyclerView.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                            if (layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                                loadMore() // 滚动到底部
                            }
                        }
                    }
                }
            })
    }

    /**
     * Starts a full reload: loadingMore blocks loadMore while it runs, and pageIndex returns to 1
     * because the home response carries the first page of child moments, so the next page
     * requested is 2.
     */
    private fun loadData() {

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true

        loadingMore = true

        pageIndex = 1

        homeVM.loadHome(viewLifecycleOwner.lifecycleScope) { result ->

            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false

            result?.let {

                // Builds the sections in a fixed order. Top banners go in as a single List
                // element, one full-width row. Categories go in one by one, then the Int marker
                // and the content banners. Each remaining section is a header String followed by
                // its items. Teacher moments are added as one List row, while child moments are
                // added individually, two per row.
                this.result.clear()

                val banners = it.banners
                val topBanners = banners.filter { banner -> banner.position == 0 }
                if (topBanners.isNotEmpty()) {
                    this.result.add(topBanners)
                }

                if (!it.categories.isNullOrEmpty()) {
                    this.result.addAll(it.categories!!)
                }

                this.result.add(1)

                val contentBanners = banners.filter { banner -> banner.position == 1 }
                this.result.addAll(contentBanners)

                if (!it.discount.isNullOrEmpty()) {
                    this.result.add("特惠专区")
                    this.result.addAll(it.discount!!)
                }

                if (!it.teacherMomentPage?.data.isNullOrEmpty()) {
                    this.result.add("老师风采")
                    this.result.add(it.teacherMomentPage?.data!!)
                }

                if (!it.recommend.isNullOrEmpty()) {
                    this.result.add("精品推荐")
                    this.result.addAll(it.recommend!!)
                }

                if (!it.childMomentPage?.data.isNullOrEmpty()) {
                    this.result.add("宝贝风采")
                    this.result.addAll(it.childMomentPage?.data!!)
                    // Set only when child moments are present: 4 returned gives true, 3 gives
                    // false.
                    hasMore = (it.childMomentPage?.data?.size ?: 0) >= PAGE_SIZE
                }

                adapter.reset(this.result)

                loadingMore = false
            }
        }
    }


    private val result: ArrayList<Any> = arrayListOf()

    private var pageIndex: Int = 1
    private var hasMore: Boolean = false
    private var loadingMore: Boolean = false

    private fun loadMore() {

        // Requests a page only when none is in flight, more pages are expected and an account is
        // signed in.
        if (!loadingMore && hasMore && accountManager.currentAccount != null) {

            loadingMore = true
            // Asks for the page after pageIndex; pageIndex advances only on success, so a failed
            // request is retried with the same page number next time.
            ApiHelper.INSTANCE.getMoments(lifecycleScope, pageIndex+1, PAGE_SIZE) { newResult ->

                withContext(Dispatchers.Main) {
                    if (newResult.isSuccess) {
                        pageIndex++

                        val data = newResult.success?.data
                        if (!data.isNullOrEmpty()) {
                            // Appended to both lists so the span lookup positions keep matching
                            // the adapter.
                            result.addAll(data)
                            adapter.addAll(data)
                        }

                        // A successful but empty or short page ends paging.
                        hasMore = (data?.size ?: 0) >= PAGE_SIZE
                    }

                    // Cleared after both success and failure, so a later scroll can try again.
                    loadingMore = false
                }
            }
        }
    }

    /**
     * Delivered on the main thread, so rows can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when(event.action) {
            "event_current_account_did_changed", "event_current_account_logout" -> {
                // Account changes only rebind the visible rows; no data is reloaded.
                adapter.notifyDataSetChanged()
            }
            "event_refresh_fragment" -> {
                // Acts only when obj1 equals this fragment's TAG; it scrolls to the top and then
                // reloads everything.
                event.obj1.takeIf { it == TAG }?.let {
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.scrollToPosition(0)

                    loadData()
                }
            }
            "event_course_collect_changed" -> {
                event.obj1.takeIf { it is CourseGroup }?.let {
                    val course = it as CourseGroup

                    var target: Any? = null
                    // A course is found by its group's name and remark, not by identity; the first
                    // match wins and its group is replaced before the row is redrawn.
                    for (item in adapter.getItems()) {
                        if (item is CourseContainer) {
                            if (item.group?.name == course.name && item.group?.remark == course.remark) {
                                target = item
                                break
                            }
                        }
                    }
                    if (target != null && target is CourseContainer) {
                        (target as CourseContainer).group = course
                        val index = adapter.indexOf((target as CourseContainer))
                        // Redraws only when indexOf finds a position within the adapter's range.
                        if (index >= 0 && index < adapter.itemCount) {
                            adapter.notifyItemChanged(index)
                        }
                    }

                }
            }
            "event_package_collect_changed" -> {
                event.obj1.takeIf { it is CoursePackage }?.let {
                    val pack = it as CoursePackage

                    var target: Any? = null
                    for (item in adapter.getItems()) {
                        if (item is CourseContainer) {
                            // Packages are matched by id, and the first match gets the event's
                            // package.
                            if (item.`package`?.id == pack.id) {
                                target = item
                                break
                            }
                        }
                    }
                    if (target != null && target is CourseContainer) {
                        (target as CourseContainer).`package` = pack
                        val index = adapter.indexOf((target as CourseContainer))
                        if (index >= 0 && index < adapter.itemCount) {
                            adapter.notifyItemChanged(index)
                        }
                    }

                }
            }
            "event_moment_info_changed" -> {
                event.obj1.takeIf { it is MomentModel }?.let {
                    val moment = it as MomentModel

                    var target: Any? = null
                    for (item in adapter.getItems()) {
                        // Only moments stored as individual rows, the child moments, can match
                        // here by id; the matching row is replaced with the event's object.
                        if (item is MomentModel) {
                            if (item.id == moment.id) {
                                target = item
                                break
                            }
                        }
                    }
                    if (target != null) {
                        val index = adapter.indexOf(target!!)
                        if (index >= 0 && index < adapter.itemCount) {
                            adapter.set(index, moment)
                        }
                    }

                    // Teacher moments sit inside one List row, so the scan never finds them, and
                    // an unmatched moment goes to onTeacherMomentChange instead.
                    if (target == null) {
                        adapter.onTeacherMomentChange(moment)
                    }

                }
            }
            else -> {}
        }
    }
}
