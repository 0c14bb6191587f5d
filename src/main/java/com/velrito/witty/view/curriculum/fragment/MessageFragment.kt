/*
 * Shows the user's notice list below a summary row for system notices, with pull-to-refresh,
 * paging, swipe-to-delete and read-on-tap. When the view is created, the list is filled from the
 * local database and the listeners are wired; then noticeManager is asked for the newest page.
 * Later pages use the createdTime of the last loaded row as their cursor. EventBus registration in
 * onViewCreated is paired with unregistration in onDestroyView, and the event handlers rerun the
 * same summary, button and refresh steps. Most steps and callbacks call requireView(), so they
 * must run while the view exists.
 */
package com.velrito.witty.view.curriculum.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.android.material.appbar.AppBarLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.noticeManager
import com.velrito.witty.manager.other.LinkHandler
import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.curriculum.MessageDetailActivity
import com.velrito.witty.view.curriculum.SystemMessageActivity
import com.velrito.witty.view.curriculum.adapter.MessageNotifyAdapter
import com.velrito.witty.widget.SwipeItemTouchListener
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 消息通知页面
 */
class MessageFragment : BaseFragment(R.layout.fragment_message) {

    /**
     * Built once per fragment instance; initView attaches this same adapter again whenever the
     * view is recreated.
     */
    private val adapter: MessageNotifyAdapter by lazy { MessageNotifyAdapter() }

    /**
     * Inflated once with no parent, and set as the adapter's empty view only when a refresh
     * returns no notices.
     */
    private val emptyView: View by lazy {
        val emptyView = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        emptyView.findViewById<TextView>(R.id.tv_message).text = "暂未收到其他消息~"

        emptyView
    }

    /**
     * Every row may be swiped, since canSwipe returns true, and swipe progress is ignored; the
     * revealed delete button is handled in the child-click listener, which collapses the row
     * before deleting.
     */
    private val itemTouchListener: SwipeItemTouchListener by lazy {
        SwipeItemTouchListener(
            requireContext(),
            object : SwipeItemTouchListener.OnSwipeListener {
                override fun canSwipe(position: Int): Boolean {
                    return true
                }

                override fun onSwipe(position: Int, fraction: Float) {
                }

            })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before loadRefresh so the list already holds the database rows while the newest
        // page is asked for.
        initView()
        initSystemNoticeUI()
        initListener()
        // 触发刷新, 拉取首页数据
        loadRefresh()

        // Registered after the first load has started; onDestroyView unregisters it, so
        // onEventBus, which calls requireView(), receives no events once the view is gone.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter

        // 全部已读按钮
        val unreadCount = noticeManager.unreadCount
        // Shown only when unreadCount is above zero: 3 unread shows it, 0 hides it. onEventBus
        // repeats the same check.
        requireView().findViewById<WittyButton>(R.id.btn_read_all).visibility =
            if (unreadCount > 0) View.VISIBLE else View.GONE

        // 首次默认拉取数据库数据
        val manualNotices = noticeManager.getNoticesFromDB(0, true, PAGE_SIZE, listOf(1))
        // getNoticesFromDB returns its rows directly, so the list has content before the network
        // page arrives; loadRefresh later replaces these rows with setList.
        adapter.setList(manualNotices)
    }

    private fun initSystemNoticeUI() {

        // The count arrives through a callback that switches the dot and the summary text: a count
        // of 2 shows the dot and a text naming two new notices, while 0 hides the dot.
        noticeManager.unreadAllCount { count ->


            // 系统通知的状态
            if (count > 0) {
                requireView().findViewById<WittyImageView>(R.id.dot_system).visible()
                requireView().findViewById<TextView>(R.id.tv_content).text = "您有${count}条新的系统通知"
            } else {
                requireView().findViewById<WittyImageView>(R.id.dot_system).gone()
                requireView().findViewById<TextView>(R.id.tv_content).text = "暂无新消息通知"
            }

        }

    }

    private fun initListener() {
        // The pull gesture runs the same loadRefresh that the read-all button, the nav bar and the
        // account events use.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    loadRefresh()
                }
            })

        // 系统消息点击
        requireView().findViewById<ConstraintLayout>(R.id.layout_system).setOnClickListener {
            SystemMessageActivity.launch(requireContext())
        }

        // 消息滑动删除
        requireView().findViewById<RecyclerView>(R.id.rvList).addOnItemTouchListener(itemTouchListener)

        // 全部已读
        requireView().findViewById<WittyButton>(R.id.btn_read_all).setOnClickListener {
            // Marks every notice read, then reloads the first page so the list shows the new
            // state.
            noticeManager.readAll()
            loadRefresh()
        }

        // 加载更多
        adapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadMore()
            }
        })

        // 消息点击阅读 + 跳转
        // 添加子控件监听, 控件点击会触发
        adapter.addChildClickViewIds(R.id.wittyLayout, R.id.btnDelete)

        // 子控件监听
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Reads from the fragment's adapter, because the callback parameter shadows the
                // property name; position indexes that adapter's data.
                val noticeModel = this@MessageFragment.adapter.getItem(position)
                when (view.id) {
                    R.id.btnDelete -> {
                        itemTouchListener.performCollapse()
                        deleteNotice(noticeModel)
                    }
                    R.id.wittyLayout -> {
                        // The notice is marked read before navigating; a null or empty url opens
                        // the detail screen, and any other url goes to LinkHandler.
                        noticeManager.read(noticeModel)
                        val link = noticeModel.url
                        if (link.isNullOrEmpty()) {
                            // 没有跳转
                            // 跳转到内容
                            MessageDetailActivity.launch(requireContext(), noticeModel)
                        } else {
                            // 跳转链接
                            LinkHandler.handleSchema(requireContext(), link)
                        }
                    }
                    else -> {}
                }
            }

        })
    }

    /**
     * 兼容NavBar刷新, 便于刷新
     */
    fun refreshFromNavBar() {
        // Expands the app bar without animation and jumps the list to its first row, so the
        // refreshed first page is in view.
        requireView().findViewById<AppBarLayout>(R.id.appbar_layout).setExpanded(true, false)
        requireView().findViewById<RecyclerView>(R.id.rvList).scrollToPosition(0)

        loadRefresh()
    }

    private fun loadRefresh() {
        // The spinner is turned on here, and the callback turns it off whatever the result.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true

        // A refresh asks for the newest page (cursor 0) and replaces the list: a cursor at the last
        // loaded item left that item out, so each refresh (every family sync) dropped the oldest row.
        noticeManager.getNotices(
            viewLifecycleOwner.lifecycleScope,
            0L,
            true,
            PAGE_SIZE,
            listOf(1)
        ) { _, notices ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            // setList replaces every row, so pages loaded earlier by loadMore are dropped; the
            // empty view is attached only when the result is null or empty.
            adapter.setList(notices)
            if (notices.isNullOrEmpty()) {
                adapter.setEmptyView(emptyView)
            }
        }
    }

    private fun loadMore() {
        // The cursor is the createdTime of the last row, passed with the flag false, unlike the
        // true that refresh uses; an empty list falls back to 0.
        val latestTime = adapter.data.lastOrNull()?.createdTime ?: 0L
        noticeManager.getNotices(
            lifecycleScope,
            latestTime,
            false,
            PAGE_SIZE,
            listOf(1)
        ) { _, notices ->
            if (notices.isNullOrEmpty()) {
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                adapter.addData(notices)
                // A short page ends paging. With PAGE_SIZE 10, a result of 7 rows is appended and
                // loading ends, while a result of 10 marks loading complete, so the next scroll
                // asks again. An empty result ends paging at once.
                if (notices.size < PAGE_SIZE) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        }
    }

    private fun deleteNotice(noticeModel: NoticeModel) {
        (activity as? BaseActivity)?.showLoading()
        noticeManager.delete(lifecycleScope, noticeModel) {
            (activity as? BaseActivity)?.dismissLoading()
            // A null or empty result means success, and the row is removed locally; any other
            // string is shown as a toast.
            if (it.isNullOrEmpty()) {
                adapter.remove(noticeModel)
            } else {
                context?.toast(it)
            }
        }
    }


    /**
     * Delivered on the main thread because every branch touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // A change of account or child reruns the summary, the button visibility and a full
        // refresh, because the notice set belongs to the current account and child.
        when (event.action) {
            "event_current_account_did_changed",
            "event_current_child_changed" -> {
                // 刷新列表数据
                initSystemNoticeUI()

                requireView().findViewById<WittyButton>(R.id.btn_read_all).visibility =
                    if (noticeManager.unreadCount > 0) View.VISIBLE else View.GONE
                loadRefresh()
            }
            "event_notice_unread_changed" -> {
                // An unread change updates only the summary and the read-all button; the list rows
                // are not reloaded.
                initSystemNoticeUI()

                requireView().findViewById<WittyButton>(R.id.btn_read_all).visibility =
                    if (noticeManager.unreadCount > 0) View.VISIBLE else View.GONE
            }
            "event_notice_incoming" -> {
                // Incoming notices are inserted at the top in the order received; a payload that
                // is not a List is ignored.
                val notices = event.obj1 as? List<NoticeModel>
                if (notices != null) {
                    adapter.addData(0, notices)
                }
            }
        }
    }


    companion object {
        const val TAG = "MessageFragment"
        /**
         * One page size serves the database read, refresh and load more, and it is the threshold
         * that decides whether more pages remain.
         */
        private const val PAGE_SIZE = 10

        @JvmStatic
        fun newInstance(): MessageFragment {
            // Returns a new fragment with no arguments bundle.
            return MessageFragment()
        }
    }
}
