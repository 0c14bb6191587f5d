/*
 * Shows the comments of one moment in a bottom sheet at three quarters of the screen height, with
 * paging, posting, replying, liking and deleting. The caller sets the moment through
 * setMomentModel before show. onCreateView then binds the views, wires the listeners and fetches
 * the first page in loadRefresh, and loadMore appends further pages. sendComment opens
 * CommentInputActivity and remembers the comment being replied to in tempCommentModel.
 * onActivityResult later sends the typed text through MomentVM and merges the result into the
 * list. EventBus moment updates replace momentModel and redraw the header counts.
 */
package com.velrito.witty.view.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.getScreenHeight
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.setColorSpan
import com.velrito.witty.common.ext.toSimplicityNumber
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.toTimePeriod
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.commentCount
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getMomentComments
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.CommentInputActivity
import com.velrito.witty.view.moment.MomentVM
import com.velrito.witty.view.moment.ReplyDetailsActivity
import com.velrito.witty.widget.ExpandableTextView
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyTextView
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommentDialog : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "CommentDialog"
        /**
         * Used when CommentInputActivity is launched and checked again in onActivityResult to
         * recognise the returned text.
         */
        private const val REQUEST_CODE_COMMENT = 400
        /**
         * Sets the requested page size and is also the threshold in loadMore: a page shorter than
         * this ends paging.
         */
        private const val PAGE_SIZE = 10
    }

    /**
     * Built with the host activity's lifecycleScope rather than this fragment's, so its calls are
     * bound to the activity's lifecycle.
     */
    private val momentVM by lazy {
        MomentVM(requireActivity(), requireActivity().lifecycleScope)
    }

    private lateinit var recyclerView: RecyclerView

    private lateinit var tvCommentInput: WittyTextView

    private lateinit var tvCommentTitle: TextView
    private lateinit var tvCommentNum: TextView
    private lateinit var tvLikeNum: TextView

    private lateinit var avLoading: AVLoadingIndicatorView

    /**
     * Read from momentModel on first access only, so a later momentModel set by onEventBus does
     * not change it.
     */
    private val topCount by lazy {
        momentModel?.info?.commentInfo?.topCount ?: 0
    }

    /**
     * The moment whose comments are shown. It must be set before the view is created, because
     * loadRefresh returns early while it is null.
     */
    private var momentModel: MomentModel? = null
    /**
     * The moment that loadRefresh last fetched. initView compares against it to decide whether to
     * keep the loading indicator.
     */
    private var lastMomentModel: MomentModel? = null
    /**
     * The comment being replied to, or null for a top-level comment. It is set in sendComment and
     * cleared after each send result in onActivityResult.
     */
    private var tempCommentModel: CommentModel? = null

    override fun onStart() {
        super.onStart()
        // Clears the default background of the sheet container to transparent.
        dialog?.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundResource(R.color.transparent)

        // BottomSheetDialogFragment creates a BottomSheetDialog, which makes this cast hold.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheetInternal = bottomSheetDialog.delegate.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheetInternal != null) {
            val peekHeight = getPeekHeight()
            val layoutParams = bottomSheetInternal.layoutParams
            // Fixing both the container height and the peek height, then forcing STATE_EXPANDED,
            // opens the sheet at that exact height instead of letting it grow to the content.
            layoutParams.height = peekHeight
            bottomSheetInternal.layoutParams = layoutParams

            val behavior = BottomSheetBehavior.from(bottomSheetInternal)
            behavior.peekHeight = peekHeight
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun getPeekHeight(): Int {
        // Three quarters of the screen height using integer division; for example, 2400 - 2400 / 4
        // = 1800 px.
        return getScreenHeight() - getScreenHeight() / 4
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_comment, container, false)
        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this)
        // initView must run first, because initListener and loadRefresh use the views and adapter
        // it attaches.
        initView(view)
        initListener()
        loadRefresh()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView)
        tvCommentInput = view.findViewById(R.id.tv_comment_input)
        tvCommentTitle = view.findViewById(R.id.tv_comment_title)
        tvCommentNum = view.findViewById(R.id.tv_comment_num)
        tvLikeNum = view.findViewById(R.id.tv_like_num)
        avLoading = view.findViewById(R.id.av_loading)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // With no item animator, the notifyItemChanged calls after likes and replies redraw rows
        // without change animations.
        recyclerView.itemAnimator = null

        // A different moment than last time keeps the loading indicator until its comments arrive
        if (momentModel != null && momentModel?.id != lastMomentModel?.id) {
            refreshUI()
            return
        }

        // For the same moment as the last load, or with no moment at all, the indicator is hidden
        // at once and the existing header values are shown.
        avLoading.hide()
        refreshUI()
    }

    private fun initListener() {
        tvCommentInput.setOnClickListener {
            sendComment()
        }

        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }

        adapter.setOnItemClickListener { _, view, position ->
            val commentModel = adapter.getItem(position)
            // Taps on pinned (isTop) comments are ignored, so those comments cannot be replied to
            // from here.
            if (commentModel.isTop == true) return@setOnItemClickListener
            view.repeatClickLock()
            sendComment(commentModel)
        }
        adapter.setOnItemLongClickListener { _, _, position ->
            longClickComment(adapter.getItem(position))
        }
        // The child click listener below only receives clicks on ids registered here.
        adapter.addChildClickViewIds(R.id.tv_like_num, R.id.layout_reply)
        adapter.setOnItemChildClickListener { _, view, position ->
            view.repeatClickLock()
            when (view.id) {
                R.id.tv_like_num -> clickCommentLike(position)
                // Reply details open only when a moment is set, and receive both the moment and
                // the tapped comment.
                R.id.layout_reply -> momentModel?.let {
                    ReplyDetailsActivity.launch(view.context, it, adapter.getItem(position))
                }
            }
        }
    }

    /**
     * Returns this so the call can be chained with show. It only stores the moment; nothing is
     * loaded until the view is created.
     */
    fun setMomentModel(momentModel: MomentModel): CommentDialog {
        this.momentModel = momentModel
        return this
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val fragmentTransaction = manager.beginTransaction()
        val oldFragment = manager.findFragmentByTag(tag)
        // 检查之前是否加入过这个Fragment
        if (oldFragment != null) {
            // 如果加入过fragment就把它移除掉
            if (oldFragment.isAdded) {
                fragmentTransaction.remove(oldFragment).commitAllowingStateLoss()
            }
        }
        super.show(manager, tag)
    }

    private fun refreshUI() {
        // The title shows the pinned count when there are any pinned comments; otherwise it shows
        // the moment's comment count, using 0 when the moment or count is null.
        tvCommentTitle.text = if (topCount > 0) "精彩评论（${topCount.toSimplicityNumber()}）" else "评论（${momentModel?.commentCount?.toSimplicityNumber() ?: 0}）"

        tvCommentNum.text = "${momentModel?.commentCount?.toSimplicityNumber() ?: 0}"
        tvLikeNum.text = "${momentModel?.likeCount?.toSimplicityNumber() ?: 0}"

        // The like state is shown as a start drawable beside the moment's like count.
        tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(if (momentModel?.liked == true) R.drawable.svg_liked else R.drawable.svg_like, 0, 0, 0)
    }

    // ======================   评论列表-adapter相关逻辑   ======================

    internal val adapter by lazy {
        CommentAdapter()
    }

    /**
     * Binds each CommentModel to item_comment. The LoadMoreModule interface gives the adapter the
     * loadMoreModule used by initListener, loadMore and onActivityResult.
     */
    inner class CommentAdapter : BaseQuickAdapter<CommentModel, BaseViewHolder>(R.layout.item_comment), LoadMoreModule {

        /**
         * These values and the view fields below are reassigned by init on every convert, so they
         * only describe the row currently being bound.
         */
        private var dp8 = 0
        private var dp4 = 0
        private var colorTheme = 0

        private lateinit var avatar: ShapeableImageView
        private lateinit var tvName: TextView
        private lateinit var tvContent: ExpandableTextView
        private lateinit var tvTime: TextView
        private lateinit var tvLikeNum: TextView
        private lateinit var layoutReply: LinearLayout

        override fun convert(holder: BaseViewHolder, item: CommentModel) {
            init(holder)
            bind(holder.itemView.context, item)
        }

        private fun init(holder: BaseViewHolder) {
            dp8 = holder.itemView.context.dip(8)
            dp4 = holder.itemView.context.dip(4)
            colorTheme = ContextCompat.getColor(holder.itemView.context, R.color.colorTheme)

            avatar = holder.getView(R.id.iv_avatar)
            tvName = holder.getView(R.id.tv_name)
            tvTime = holder.getView(R.id.tv_time)
            tvLikeNum = holder.getView(R.id.tv_like_num)
            tvContent = holder.getView(R.id.tv_content)
            layoutReply = holder.getView(R.id.layout_reply)
        }

        private fun bind(context: Context, commentModel: CommentModel) {
            avatar.loadImageForAvatar(commentModel.info.senderAvatar)
            tvName.text = commentModel.info.senderName
            tvTime.text = commentModel.createdTime.toTimePeriod() + commentModel.createdTime.toTime("HH:mm")
            // When there are no likes, the row shows the text label "点赞" instead of the number 0.
            tvLikeNum.text = if (commentModel.likes.size > 0) commentModel.likes.size.toString() else "点赞"
            // Unlike the header, the like icon here is an end drawable and reflects this comment's
            // own liked flag.
            tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (commentModel.liked) R.drawable.svg_liked else R.drawable.svg_like, 0)

            tvContent.text = commentModel.info.content
            fillReplies(context, commentModel)
        }

        private fun fillReplies(context: Context, comment: CommentModel) {
            // Recycled holders still hold the reply views of their previous comment, so they are
            // cleared before new ones are added.
            layoutReply.removeAllViews()

            // The reply block shows only when at least one preview reply exists; otherwise it is
            // removed from the layout with GONE.
            if (comment.replyInfo.comments.isNotEmpty()) {
                layoutReply.visibility = View.VISIBLE

                // Adds one line per preview reply: the sender name in the theme colour, followed
                // by "：" and the reply content.
                for (index in 0 until comment.replyInfo.comments.size) {
                    val reply = comment.replyInfo.comments[index]

                    val textView = TextView(context)
                    textView.textSize = 12f
                    textView.setTextColor(Color.parseColor("#8A929A"))

                    // A negative extra spacing of 1dp tightens the gap between wrapped lines.
                    textView.setLineSpacing(-textView.dip(1).toFloat(), 1f)

                    val spannableString = SpannableString(reply.info.senderName)

                    spannableString.setColorSpan(colorTheme)
                    textView.append(spannableString)
                    textView.append("：${reply.info.content}")

                    val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.setMargins(dp8, dp4, dp8, dp4)
                    layoutReply.addView(textView, layoutParams)
                }

                // A footer line follows the previews and uses replyInfo.count, the total number of
                // replies, which can exceed the previews shown; a count of 12 with 3 previews
                // reads "全部12条回复>".
                val textView = TextView(context)
                textView.textSize = 12f
                textView.setTextColor(Color.parseColor("#8A929A"))

                textView.setLineSpacing(-textView.dip(1).toFloat(), 1f)

                val spannableString = SpannableString("全部${comment.replyInfo.count}条回复>")

                spannableString.setColorSpan(colorTheme)
                textView.append(spannableString)

                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(dp8, dp4, dp8, dp4)
                layoutReply.addView(textView, layoutParams)
            } else {
                layoutReply.visibility = View.GONE
            }
        }
    }

    /**
     * Inflated once on first use and reused for both an empty result and a non-network failure.
     */
    private val emptyView by lazy {
        View.inflate(requireContext(), R.layout.loding_empty_view_64, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "暂无评论"
        }
    }

    /**
     * Shown only for BAD_NETWORK failures, and its refresh button reruns loadRefresh.
     */
    private val errorView by lazy {
        View.inflate(requireContext(), R.layout.loding_error_view_64, null).apply {
            findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
                loadRefresh()
            }
        }
    }

    /**
     * Clears the list and records the moment as lastMomentModel before requesting the first page.
     * The callback switches to Main before touching views.
     */
    internal fun loadRefresh() {
        if (momentModel == null) return
        adapter.setList(null)
        lastMomentModel = momentModel
        var commentId: String = momentModel?.id ?: return
        // The list was cleared just above, so lastOrNull is null and skip is 0L here.
        val skip: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getMomentComments(lifecycleScope, commentId, skip, true, PAGE_SIZE) { apiResult ->
            withContext(Dispatchers.Main) {
                avLoading.hide()
                if (apiResult.isSuccess()) {
                    val momentComments = apiResult.success
                    adapter.setList(momentComments)
                    if (momentComments.isNullOrEmpty()) {
                        // A successful but empty result shows the empty view instead of a blank
                        // list.
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    adapter.setEmptyView(if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView)
                }
            }
        }
    }

    /**
     * Pages use the createdTime of the last loaded comment as skip. For example, a page of 7 with
     * PAGE_SIZE 10 ends paging, while a full page of 10 calls loadMoreComplete so that further
     * scrolling can request more.
     */
    private fun loadMore() {
        var commentId: String = momentModel?.id ?: return
        val skip: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getMomentComments(lifecycleScope, commentId, skip, false, PAGE_SIZE) { apiResult ->
            withContext(Dispatchers.Main) {
                if (apiResult.isSuccess()) {
                    val momentComments = apiResult.success
                    // An empty or null page also ends paging, without adding anything to the list.
                    if (momentComments.isNullOrEmpty()) {
                        // 没有数据了
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(momentComments)
                        if (momentComments.size < PAGE_SIZE) {
                            // 没有数据了
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // A failed request marks the load as failed and leaves the loaded comments as
                    // they are.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    // ======================   评论相关逻辑   ======================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only non-cancelled results for REQUEST_CODE_COMMENT are handled. The typed text arrives
        // under "text_content", and empty text sends nothing.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_CODE_COMMENT) {
                data?.let {
                    // 回复内容
                    var commentContent = it.getStringExtra("text_content")
                    if (commentContent.isNullOrEmpty()) {
                        return@let
                    }
                    momentModel?.let { moment ->
                        if (activity is BaseActivity) {
                            (activity as BaseActivity?)?.showLoading()
                        }
                        // The loading overlay is shown and dismissed only when the host is a
                        // BaseActivity.
                        momentVM.sendComment(commentContent, moment, tempCommentModel) { _, result ->
                            if (activity is BaseActivity) {
                                (activity as BaseActivity?)?.dismissLoading()
                            }
                            // The list is updated locally only when the send returned a comment
                            // and no pinned comments are present. Otherwise the list stays as it
                            // was.
                            if (result != null && topCount <= 0) {
                                if (tempCommentModel != null) {
                                    val replyInfo = tempCommentModel!!.replyInfo
                                    replyInfo.count++
                                    if (replyInfo.comments.size < 3) {
                                        replyInfo.comments.add(result)
                                    }

                                    // The reply target is located by identity in the adapter data,
                                    // and only its row is redrawn.
                                    adapter.notifyItemChanged(adapter.getItemPosition(tempCommentModel))
                                } else {
                                    // A new top-level comment goes to the head of the list, and
                                    // the list scrolls so that it is visible.
                                    adapter.addData(0, result)
                                    recyclerView.scrollToPosition(0)
                                }
                            }

                            // Cleared after every send result, so the next send is top-level
                            // unless sendComment is given a comment again.
                            tempCommentModel = null
                        }
                    }
                }
            }
        }
    }

    /**
     * A null comment means a top-level comment; otherwise the hint names the sender being replied
     * to. The result comes back later through onActivityResult.
     */
    private fun sendComment(commentModel: CommentModel? = null) {
        var hint = if (commentModel == null) "说点有趣的" else "回复${commentModel.info.senderName}："
        CommentInputActivity.launch(this, hint, false, REQUEST_CODE_COMMENT)
        tempCommentModel = commentModel
    }

    private fun clickCommentLike(position: Int) {
        val commentModel = adapter.getItem(position)
        // The current liked flag picks the action, so each tap toggles between like and unlike.
        val commentFun = if (commentModel.liked) momentVM::unlikeComment else momentVM::likeComment
        if (activity is BaseActivity) {
            (activity as BaseActivity?)?.showLoading()
        }
        commentFun(commentModel) {
            if (activity is BaseActivity) {
                (activity as BaseActivity?)?.dismissLoading()
            }
            // Only a non-null result redraws the row, at the position captured when the like was
            // tapped.
            if (it != null) {
                adapter.notifyItemChanged(position)
            }
        }
    }

    // 删除评论
    private fun longClickComment(commentModel: CommentModel): Boolean {
        // Only comments whose user matches the current account id can be deleted. Returning true
        // consumes the long click, and returning false lets it pass through for other comments.
        if (commentModel.user == accountManager.currentAccount?.id) {
            CustomDialog(requireContext()).setMessage("确定要删除该条评论吗").setConfirmListener("确定") {
                deleteComment(commentModel)
            }.setCancelListener("取消").show()
            return true
        }
        return false
    }

    private fun deleteComment(commentModel: CommentModel) {
        (momentModel ?: return).let { moment ->
            (activity as BaseActivity).showLoading()
            // A non-null moment in the callback means success, and the comment is removed from the
            // list. Otherwise a toast shows the exception's description, or "删除失败" when there is
            // none.
            momentManager.deleteComment(lifecycleScope, commentModel, moment) { momentModel, _, exception ->
                (activity as BaseActivity).dismissLoading()
                if (momentModel != null) {
                    adapter.remove(commentModel)
                } else {
                    context?.let { it.toast(exception?.localizedDescription ?: "删除失败") }
                }
            }
        }
    }

    /**
     * Delivered on the main thread. Only "event_moment_info_changed" carrying a MomentModel with
     * the same id as the shown moment replaces it and redraws the header; any other event is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                val moment = (event.obj1 as? MomentModel) ?: return
                if (momentModel?.id == moment.id) {
                    momentModel = moment
                    refreshUI()
                }
            }

        }
    }
}
