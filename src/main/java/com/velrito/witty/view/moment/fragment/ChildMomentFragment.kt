/*
 * Shows the current child's moments in a paged list with pull-to-refresh, and lets the user like,
 * reward, comment on, share or save each moment. A refresh asks getChildMoments for page 1, and
 * the result comes back through the top-level loadRefresh extension at the end of the file. That
 * extension resets pageIndex, fills the adapter and picks an empty or network-error view.
 * Load-more asks for the page after pageIndex. Item actions go through MomentVM and write the
 * returned moment back at the same adapter position. EventBus events, received from onViewCreated
 * until onDestroyView, keep the list in step with deletions, additions, edits and child or account
 * switches.
 */
package com.velrito.witty.view.moment.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.liked
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.getChildMoments
import com.velrito.witty.net.http.getLastVisitor
import com.velrito.witty.net.http.response.PageResult
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.dialog.CommentDialog
import com.velrito.witty.view.dialog.DownloadProgressBarDialog
import com.velrito.witty.view.dialog.WorksSharePopupWindow
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.view.moment.MomentVM
import com.velrito.witty.view.moment.adapter.ChildMomentAdapter
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The list state that the top-level loadRefresh extension reads and writes is internal. Private
 * members would not be visible to an extension declared outside the class.
 */
class ChildMomentFragment : BaseFragment(R.layout.fragment_child_moment) {

    companion object {
        @JvmStatic
        fun newInstance(): ChildMomentFragment {
            return ChildMomentFragment()
        }

        const val TAG = "ChildMomentFragment"
        /**
         * Every list request asks for 5 moments. For example, with pageIndex at 2, loadMore
         * requests page 3 of size 5.
         */
        private const val PAGE_SIZE = 5
    }

    /**
     * Index of the last page that loaded successfully. It is 1-based and goes back to 1 on every
     * successful refresh.
     */
    internal var pageIndex = 1

    /**
     * Built on first share, so it must first be used while the fragment is attached;
     * requireActivity throws otherwise.
     */
    internal val sharedTools by lazy {
        ShareTools(requireActivity())
    }

    internal val adapter: ChildMomentAdapter by lazy {
        ChildMomentAdapter()
    }

    /**
     * One dialog instance is reused for every comment click; setMomentModel replaces its moment
     * before each show.
     */
    private val commentDialog by lazy {
        CommentDialog()
    }

    /**
     * Inflated once and reused every time the list comes back empty.
     */
    internal val emptyView by lazy {
        val view = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        view.findViewById<TextView>(R.id.tv_message).text = "暂无宝贝作品展示，快去发布吧~"
        view
    }

    /**
     * The retry button reloads page 1 through clickEmptyRefresh.
     */
    internal val errorView by lazy {
        View.inflate(requireContext(), R.layout.net_error_view, null).also {
            it.findViewById<TextView>(R.id.btn).setOnClickListener {
                clickEmptyRefresh()
            }
        }
    }

    private val momentVM by lazy {
        MomentVM(requireContext(), lifecycleScope)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // This pairs with unregister in onDestroyView; EventBus throws if the same subscriber
        // registers twice without unregistering.
        EventBus.getDefault().register(this)
        initView(view)
        initListener()
        loadLastVisitor()
        loadRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView(view: View) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setColorSchemeResources(R.color.colorTheme)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, setData, remove and addData change rows without animation.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener() {
        (requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)).setOnRefreshListener {
            loadLastVisitor()
            loadRefresh()
        }

        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }

        // Only views whose ids are registered here reach the child click listener below.
        adapter.addChildClickViewIds(R.id.image, R.id.tv_like_num, R.id.tv_comment, R.id.tv_trans, R.id.tv_gift_num)
        adapter.setOnItemChildClickListener { _, view, position ->
            // 防抖动
            view.repeatClickLock(500)

            // Clicks on any other view id are ignored.
            when (view.id) {
                R.id.image -> clickCover(adapter.getItem(position))
                R.id.tv_like_num -> clickLike(position)
                R.id.tv_gift_num -> clickGift(position)
                R.id.tv_comment -> clickComment(adapter.getItem(position))
                R.id.tv_trans -> clickTrans(adapter.getItem(position), view)
            }
        }
    }

    /**
     * Scrolls to the top before reloading, so the fresh page 1 is what the user sees.
     */
    fun refreshFromNavBar() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        loadLastVisitor()
        loadRefresh()
    }

    private fun loadLastVisitor() {
        // Each missing piece (current child, its relation, or the role name) ends the call
        // silently with no request. Unlike the list requests, this one is tied to the view
        // lifecycle scope.
        val currentChild = familyManager.currentChild ?: return
        val relation = familyManager.relation(currentChild) ?: return
        val roleName = relation.roleName ?: return
        ApiHelper.INSTANCE.getLastVisitor(viewLifecycleOwner.lifecycleScope, roleName) { showLastVisitor(it) }
    }

    private fun loadRefresh() {
        // The spinner is turned on for programmatic refreshes too; the loadRefresh extension turns
        // it off when any result arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // A refresh always asks for page 1; pageIndex is reset only when it succeeds.
        // 获取孩子的动态列表
        ApiHelper.INSTANCE.getChildMoments(lifecycleScope, 1, PAGE_SIZE) { loadRefresh(it) }
    }

    private fun loadMore() {
        // The result goes to onLoadMoreResult, not to the refresh handler.
        ApiHelper.INSTANCE.getChildMoments(lifecycleScope, pageIndex + 1, PAGE_SIZE) { onLoadMoreResult(it) }
    }

    /**
     * 重新加载列表
     */
    internal fun clickEmptyRefresh() {
        // Clears the old empty or error view before the request. If page 1 fails again while the
        // list is still empty, the refresh handler puts one back.
        adapter.removeEmptyView()
        loadRefresh()
    }

    private fun clickCover(momentModel: MomentModel) {
        context?.let { MomentDetailsActivity.launch(it, momentModel) }
    }

    private fun clickLike(position: Int) {
        val moment = adapter.getItem(position)
        // Picks unlike for a liked moment and like otherwise. The loading dialog only appears when
        // the host is a BaseActivity.
        val operation =
            if (moment.liked) {
                momentVM::unlikeMoment
            } else {
                momentVM::likeMoment
            }
        (activity as? BaseActivity)?.showLoading()
        operation(moment) {
            (activity as? BaseActivity)?.dismissLoading()
            // A null result leaves the row unchanged; only a returned moment replaces the row at
            // the clicked position.
            if (it != null) {
                adapter.setData(position, it)
            }
        }
    }

    /**
     * 单击评论
     * @param [momentModel] MomentModel
     * @return [Unit]
     */
    private fun clickComment(momentModel: MomentModel) {
        commentDialog
            .setMomentModel(momentModel)
            .show(childFragmentManager, "MomentComment")
    }

    /**
     * 单击转发
     * @param [momentModel] MomentModel
     * @param [view] View
     * @return [Unit]
     */
    private fun clickTrans(momentModel: MomentModel, view: View) {
        val worksSharePopupWindow = WorksSharePopupWindow(activity as Activity)

        // 分享给好友
        worksSharePopupWindow.setFriendClickListener {
            // Both share targets use the first content item's image at full size; with no image,
            // or a failed load, the bitmap is null and nothing is shared.
            getBitmapByImageUrl(
                momentModel.contents?.firstOrNull()?.image,
                Target.SIZE_ORIGINAL,
                Target.SIZE_ORIGINAL
            ) {
                val bitmap = it ?: return@getBitmapByImageUrl
                sharedTools.sharedFriends(bitmap)
            }
        }

        // 分享到朋友圈
        worksSharePopupWindow.setFriendsClickListener {
            getBitmapByImageUrl(
                momentModel.contents?.firstOrNull()?.image,
                Target.SIZE_ORIGINAL,
                Target.SIZE_ORIGINAL
            ) {
                val bitmap = it ?: return@getBitmapByImageUrl
                sharedTools.sharedFriendsCircle(bitmap)
            }
        }

        // 保存到本地
        worksSharePopupWindow.setDownloadClickListener {
            // The save runs only after storage permission is granted.
            checkPermissions {
                downloadMomentVideo(momentModel)
            }
        }

        worksSharePopupWindow.show(view)
    }

    /**
     * 获取位图根据图片url
     * @param [imageUrl] 图片网址
     * @param [width] 宽度
     * @param [height] 高度
     * @return [Unit]
     */
    internal fun getBitmapByImageUrl(
        imageUrl: String?,
        width: Int,
        height: Int,
        completion: ((Bitmap?) -> Unit)
    ) {
        // With no URL, completion runs at once on the caller's thread with null. Otherwise Glide's
        // blocking get runs on IO, any exception becomes null, and completion runs on Main.
        if (imageUrl.isNullOrEmpty()) {
            completion.invoke(null)
        } else {
            lifecycleScope.launch(Dispatchers.IO) {
                val bitmap = try {
                    Glide.with(requireContext())
                        .asBitmap()
                        .load(imageUrl)
                        .submit(width, height)
                        .get()
                } catch (e: Exception) {
                    null
                }
                // If lifecycleScope is cancelled before this switch, withContext throws and
                // completion does not run.
                withContext(Dispatchers.Main) {
                    completion.invoke(bitmap)
                }
            }
        }
    }

    private fun clickGift(position: Int) {
        val moment = adapter.getItem(position)
        // Unlike clickLike, no loading dialog is shown; a null result leaves the row as is.
        momentVM.reward(moment) { updateMoment ->
            if (updateMoment != null) {
                adapter.setData(position, updateMoment)
            }
        }
    }


    /**
     * 下载动态视频
     * @param [momentModel] 刻模型
     */
    internal fun downloadMomentVideo(momentModel: MomentModel) {
        val url = momentModel.contents?.firstOrNull()?.video
        // A missing video URL ends here with a toast, before any dialog is shown.
        if (url.isNullOrEmpty()) {
            context?.toast("下载地址有误，该视频无法下载")
            return
        }

        val downloadProgressBar = DownloadProgressBarDialog(requireContext())
        downloadProgressBar.setTitle("视频保存中...")
        // The maximum is 100 because progress is reported below as a whole percentage.
        downloadProgressBar.setMaxProgress(100)
        downloadProgressBar.show()

        runGlobalIO {
            try {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                // The file goes in the public DCIM folder and is named after the current time in
                // milliseconds.
                val file = File(dir, "moment_${System.currentTimeMillis()}.mp4")

                val connection = URL(url).openConnection()
                // URLConnection reports -1 when the length is unknown. In that case the percentage
                // is never updated.
                val totalBytes = connection.contentLength.toLong()
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var downloadedBytes = 0L
                        var read = input.read(buffer)
                        // read returns -1 at end of stream. Example: with totalBytes 2,000,000 and
                        // 500,000 read so far, progress is 500000*100/2000000 = 25. Long
                        // arithmetic keeps downloadedBytes*100 from overflowing an Int.
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            downloadedBytes += read
                            if (totalBytes > 0) {
                                downloadProgressBar.setProgress(downloadedBytes * 100 / totalBytes)
                            }
                            read = input.read(buffer)
                        }
                    }
                }

                // 通知相册刷新
                context?.let {
                    // The media scanner is told about the new file so that galleries list it.
                    MediaScannerConnection.scanFile(it, arrayOf(file.path), null, null)
                }

                activity?.runOnUiThread {
                    downloadProgressBar.dismiss()
                    context?.toast("视频成功保存相册")
                }
            } catch (e: IOException) {
                activity?.runOnUiThread {
                    downloadProgressBar.dismiss()
                    context?.toast("下载地址有误，该视频无法下载")
                }
            }
        }
    }

    internal fun checkPermissions(callBack: (() -> Unit)? = null) {
        // Read and write storage are requested together. If granted, the callback runs directly.
        // Otherwise a dialog explains the need; confirming hands the callback and the neverAgain
        // flag to PermissionDialogClick, and cancelling drops the callback.
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) { granted, neverAgain ->
            if (granted) {
                callBack?.invoke()
            } else {
                val onConfirm = PermissionDialogClick(this, callBack, neverAgain)
                AlertDialog.Builder(requireContext())
                    .setMessage("需要存储权限才能保存视频")
                    .setPositiveButton("确定") { dialog, _ -> onConfirm(dialog as Dialog) }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }
    }

    private fun onUserInfoChanger() {
        // Clears the list first so the previous child's moments are not shown while the new ones
        // load.
        adapter.setList(null)
        loadLastVisitor()
        loadRefresh()
    }

    /**
     * Handlers run on the main thread, so they may change the adapter and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            // 删除动态
            "event_moment_deleted" -> {
                // A non-String obj1, or an id not in the list, changes nothing.
                val momentId = event.obj1 as? String
                if (momentId != null) {
                    adapter.data.find { it.id == momentId }?.let {
                        adapter.remove(it)
                    }
                }
            }

            "event_current_child_changed",
            "event_current_account_did_changed" -> {
                onUserInfoChanger()
            }

            "event_moment_added" -> {
                // A new moment goes to the top and the list scrolls to it; a non-MomentModel obj1
                // is ignored.
                val data = event.obj1 as? MomentModel ?: return
                // 添加刻
                adapter.addData(0, data)

                requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            }

            "event_moment_info_changed" -> {
                val updateMoment = event.obj1 as? MomentModel ?: return

                adapter.data.find { it.id == updateMoment.id }?.let {
                    // A moment matched by id is replaced in place; one not in the list is ignored.
                    val position = adapter.getItemPosition(it)
                    if (position >= 0) {
                        adapter.setData(position, updateMoment)
                    }
                }
            }
        }
    }
}

/**
 * Overloads the private no-argument loadRefresh by its parameter; the request callback resolves to
 * this version. It runs on Main and stops if the view is already gone.
 */
internal suspend fun ChildMomentFragment.loadRefresh(apiResult: ApiResult<PageResult<MomentModel>>) = withContext(Dispatchers.Main) {
    val refreshLayout: SwipeRefreshLayout = view?.findViewById(R.id.refresh_layout) ?: return@withContext
    refreshLayout.isRefreshing = false
    if (apiResult.isSuccess) {
        // Only a successful refresh resets paging and clears the set of expanded text moments.
        pageIndex = 1
        adapter.expandTextMomentIds.clear()
        val moments = apiResult.success?.data
        adapter.setList(moments)
        // Both a null and an empty page show the empty view.
        if (moments == null || moments.isEmpty()) {
            adapter.setEmptyView(emptyView)
        }
    } else {
        // On failure, loaded items stay on screen. The error view, with its retry button, appears
        // only for BAD_NETWORK on an empty list; other errors on an empty list show the empty
        // view.
        if (adapter.itemCount == 0) {
            adapter.setEmptyView(if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView)
        }
    }
}
