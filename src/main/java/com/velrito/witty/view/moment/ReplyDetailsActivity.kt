/*
 * Shows one comment and its replies in a pull-to-refresh list, with like and reply counters for
 * that comment in a bottom bar. The moment and comment come in as JSON, from saved state or intent
 * extras. When only a comment id is given, the comment is fetched before the list is built.
 * loadRefresh then replaces the list with the head comment followed by its fetched replies. A
 * reply is typed in CommentInputActivity, comes back through onActivityResult, is sent via
 * MomentVM and is inserted under the head. Likes on any row go through clickCommentLike, and
 * refreshUI keeps the bottom bar in step with the head comment.
 */
package com.velrito.witty.view.moment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCommentReplies
import com.velrito.witty.net.http.getMomentAndComment
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.CommentInputActivity
import com.velrito.witty.view.moment.adapter.ReplayDetailsAdapter
import kotlinx.android.synthetic.main.activity_reply_details.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReplyDetailsActivity : BaseActivity() {
    companion object {
        private const val EXTRA_MOMENT = "extra_moment"
        private const val EXTRA_COMMENT = "extra_comment"
        private const val EXTRA_COMMENT_ID = "extra_comment_id"
        /**
         * Matched in onActivityResult to recognise the text returned by CommentInputActivity.
         */
        private const val REQUEST_CODE_COMMENT = 400

        /**
         * Passes the whole comment, so onCreate can build the list without a network fetch.
         */
        fun launch(context: Context, momentModel: MomentModel, comment: CommentModel) {
            val intent = Intent(context, ReplyDetailsActivity::class.java)
            intent.putExtra(EXTRA_MOMENT, momentModel.toJson())
            intent.putExtra(EXTRA_COMMENT, comment.toJson())
            context.startActivity(intent)
        }

        /**
         * Passes only the comment id, so onCreate must fetch the comment with getMomentAndComment
         * before anything is listed.
         */
        fun launchForId(context: Context, momentModel: MomentModel, commentId: String) {
            val intent = Intent(context, ReplyDetailsActivity::class.java)
            intent.putExtra(EXTRA_MOMENT, momentModel.toJson())
            intent.putExtra(EXTRA_COMMENT_ID, commentId)
            context.startActivity(intent)
        }
    }

    private val momentVM by lazy { MomentVM(this, lifecycleScope) }
    private var momentModel: MomentModel? = null
    /**
     * Head comment of the screen; it stays null until it is parsed or fetched, so every handler
     * that uses it checks for null first.
     */
    var comment: CommentModel? = null
    private var commentId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_details)
        // Saved state is read before the intent, so a recreated activity reuses the comment stored
        // by onSaveInstanceState instead of fetching it again by id.
        momentModel = (savedInstanceState?.getString(EXTRA_MOMENT) ?: intent.getStringExtra(EXTRA_MOMENT))?.fromJson<MomentModel>()
        comment = (savedInstanceState?.getString(EXTRA_COMMENT) ?: intent.getStringExtra(EXTRA_COMMENT))?.fromJson<CommentModel>()
        // The fetch path runs only when a moment exists but no comment does; every other case,
        // including a missing moment, builds the view at once.
        if (momentModel != null && comment == null) {
            momentModel?.let { momentModel ->
                commentId = savedInstanceState?.getString(EXTRA_COMMENT_ID) ?: intent.getStringExtra(EXTRA_COMMENT_ID)
                commentId?.let { commentId ->
                    showLoading()
                    // The callback switches to the main thread before touching views; on failure,
                    // initView is never called and the list stays empty.
                    ApiHelper.getMomentAndComment(lifecycleScope, momentModel.id, commentId) {
                        withContext(Dispatchers.Main) {
                            dismissLoading()
                            if (it.isSuccess) {
                                comment = it.success?.comment
                                initView()
                                loadRefresh()
                            }
                        }
                    }
                }
            }
        } else {
            initView()
            loadRefresh()
        }
        // Listeners are attached even while the fetch is pending; their handlers do nothing until
        // comment is set.
        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_MOMENT, momentModel?.toJson())
        outState.putString(EXTRA_COMMENT, comment?.toJson())
        outState.putString(EXTRA_COMMENT_ID, commentId)
    }

    /**
     * The adapter reports the tapped row's position, which is forwarded to clickCommentLike.
     */
    private val adapter by lazy { ReplayDetailsAdapter { clickCommentLike(it) } }

    fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        comment?.let { comment ->
            tv_comment_input.text = "回复${comment.info.senderName}"
            // The head comment goes in first, so it sits at position 0; loadRefresh later rebuilds
            // the list with it kept at 0.
            adapter.add(comment)
        }
        refreshUI()
    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }
        refresh_layout.setOnRefreshListener {
            loadRefresh()
        }
        tv_comment_input.setOnClickListener {
            it.repeatClickLock()
            comment?.let { comment ->
                sendComment(comment)
            }
        }
    }

    fun refreshUI() {
        // Shows 0 while the comment is still null.
        tv_comment_num.text = (comment?.replyInfo?.count ?: 0).toString()
        tv_like_num.text = (comment?.likeCount ?: 0).toString()
        tv_like_num.setCompoundDrawablesRelativeWithIntrinsicBounds(if (comment?.liked == true) R.drawable.svg_liked else R.drawable.svg_like, 0, 0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than cancelled is accepted, provided it comes from the comment input
        // screen.
        if (resultCode != RESULT_CANCELED && requestCode == REQUEST_CODE_COMMENT) {
            data?.let {
                val text = it.getStringExtra("text_content")
                if (text.isNullOrEmpty().not()) {
                    momentModel?.let { momentModel ->
                        showLoading()
                        // The head comment is passed as the reply target; the new reply comes back
                        // as mCommentModel, or null if sending failed.
                        momentVM.sendComment(text!!, momentModel, comment) { _, mCommentModel ->
                            dismissLoading()
                            if (mCommentModel != null && comment != null) {
                                comment!!.replyInfo.count++
                                if (comment!!.replyInfo.comments.size < 3) {
                                    comment!!.replyInfo.comments.add(mCommentModel)
                                }
                                // A new reply is inserted at position 1, directly under the head
                                // comment at 0, whenever the head is listed; before that, the
                                // adapter is left as is.
                                if (adapter.items.size > 0) {
                                    adapter.add(1, mCommentModel)
                                    // Redraws the head row so it picks up the increased reply
                                    // count.
                                    comment?.let { comment ->
                                        adapter.notifyItemChanged(adapter.indexOf(comment))
                                    }
                                    recyclerView.scrollToPosition(0)
                                    refreshUI()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun loadRefresh() {
        if (comment == null) return
        refresh_layout.isRefreshing = true
        ApiHelper.getCommentReplies(lifecycleScope, comment!!.id) {
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                if (it.isSuccess) {
                    it.success?.let { success ->
                        comment!!.replyInfo.count = success.size
                        // Builds a copy with the head at index 0, so 3 replies give a 4-item list.
                        success.toMutableList().apply {
                            add(0, comment!!)
                        }.let { list ->
                            adapter.reset(list)
                            refreshUI()
                        }
                    }
                } else {
                    // Falls back to a fixed message when the failure has no description.
                    toast(it.failure?.localizedDescription ?: "加载失败")
                }

            }
        }
    }

    private fun sendComment(commentModel: CommentModel? = null) {
        // Uses a reply prompt naming the sender when a comment is given, and a general prompt
        // otherwise.
        CommentInputActivity.launch(this, if (commentModel != null) ("回复${commentModel.info.senderName}：") else "说点有趣的", requestCode = REQUEST_CODE_COMMENT)
    }

    /**
     * Chooses unlike or like from the row's current state. On a non-null result it redraws that
     * row, and it also refreshes the bottom bar when the row is the head at position 0.
     */
    fun clickCommentLike(position: Int) {
        val model = adapter.getItem(position)
        (if (model.liked) momentVM::unlikeComment else momentVM::likeComment).let { method ->
            showLoading()
            method(model) {
                dismissLoading()
                it?.let {
                    adapter.notifyItemChanged(position)
                    if (position == 0) {
                        refreshUI()
                    }
                }
            }
        }
    }
}
