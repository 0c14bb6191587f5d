/*
 * Shows one moment passed in as JSON, plays its first content item when that item is a video, and
 * lets the user like, comment on, reward, share or download it. onCreate reads the model from
 * saved state or the intent extra, builds the views from it and wires the listeners, then calls
 * handleVideo, which starts playback from the URL that initView left in the player's tag. When the
 * player is prepared, a Timer pushes the playback position into the seek bar about 30 times a
 * second, but skips this while trackingSeek shows the user is dragging. EventBus events that carry
 * a moment with the same id replace momentModel and redraw the counters; onCreate registers for
 * them and onDestroy unregisters.
 */
package com.velrito.witty.view.moment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.runOnUIThread
import com.velrito.witty.common.ext.safeRun
import com.velrito.witty.common.ext.saveToSystemGallery
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toSimplicityNumber
import com.velrito.witty.common.ext.toDuration
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.common.ext.winDownload
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.checkAccount
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.manager.media.MediaType
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.commentCount
import com.velrito.witty.model.moment.likeCount
import com.velrito.witty.model.moment.liked
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.child.HorizontalIconList
import com.velrito.witty.view.common.LongClickTouchListener
import com.velrito.witty.view.dialog.CommentDialog
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.DownloadProgressBarDialog
import com.velrito.witty.view.dialog.ShareDialog
import com.velrito.witty.view.me.OtherUserInfoActivity
import com.velrito.witty.view.me.RechargeCatActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.video.ExoVideoPlayer
import com.velrito.witty.widget.video.MediaPlayListenerAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask

class MomentDetailsActivity : BaseActivity() {

    companion object {
        private const val EXTRA_MOMENT_MODEL = "extra_moment_model"
        private const val EXTRA_OPEN_COMMENT = "extra_open_comment"
        private const val EXTRA_COMMENT_ID = "extra_comment_id"
        /**
         * Integer division gives 1000 / 30 = 33 ms between seek bar refreshes, which is about 30
         * per second.
         */
        private const val PROGRESS_BAR_REFRESH_PERIOD = 1000 / 30L //30次每秒

        /**
         * @param openComment 是否在跳转后直接打开评论界面
         * */
        fun launch(
            context: Context,
            momentModel: MomentModel,
            openComment: Boolean = false,
            commentId: String? = null
        ) {
            // The model travels as a JSON String extra, and onCreate parses it back with fromJson.
            val intent = Intent(context, MomentDetailsActivity::class.java).apply {
                putExtra(EXTRA_MOMENT_MODEL, momentModel.toJson())
                putExtra(EXTRA_OPEN_COMMENT, openComment)
                putExtra(EXTRA_COMMENT_ID, commentId)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Null when neither saved state nor the intent holds a JSON string, so every use below goes
     * through safe calls.
     */
    var momentModel: MomentModel? = null
    private var openComment = false
    private var commentId: String? = null

    internal val sharedTools by lazy { ShareTools(this) }
    /**
     * One lazily created dialog serves both the comment dialog opened on launch and clickComment.
     */
    private val commentDialog: CommentDialog by lazy { CommentDialog() }
    private val momentVM by lazy { MomentVM(this, lifecycleScope) }

    /**
     * Created in onPrepared and cancelled in onDestroy, so no refresh is posted after the views
     * are gone.
     */
    var timer: Timer? = null //这个定时器负责刷新进度条
    /**
     * Set by the seek bar's touch callbacks; while it is true the timer leaves the thumb alone so
     * it does not jump back under the user's finger.
     */
    var trackingSeek = false //是否正在拖动seekBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_moment_details)

        // After recreation the saved bundle is used instead of the launch intent.
        if (savedInstanceState != null) {
            val jsonString: String? = savedInstanceState.getString(EXTRA_MOMENT_MODEL)
            momentModel = jsonString?.fromJson(MomentModel::class.java)
            openComment = savedInstanceState.getBoolean(EXTRA_OPEN_COMMENT, false)
            commentId = savedInstanceState.getString(EXTRA_COMMENT_ID)
        } else {
            val jsonString: String? = intent.getStringExtra(EXTRA_MOMENT_MODEL)
            momentModel = jsonString?.fromJson(MomentModel::class.java)
            openComment = intent.getBooleanExtra(EXTRA_OPEN_COMMENT, false)
            commentId = intent.getStringExtra(EXTRA_COMMENT_ID)
        }

        initView()
        initListener()

        // On first entry the player is neither playing nor paused, so handleVideo takes its last
        // branch and calls startVideo, which does nothing when no video URL was stored.
        handleVideo()

        // Only a logged-in user gets the comment dialog or the reply page opened on arrival.
        if (accountManager.currentAccount != null) {
            momentModel?.run {
                if (openComment) {
                    commentDialog
                        .setMomentModel(this)
                        .show(supportFragmentManager, "MomentComment")
                }
                // A non-empty commentId also opens the reply details for that comment, and this
                // moment is passed with it.
                if (!commentId.isNullOrEmpty()) ReplyDetailsActivity.launchForId(
                    this@MomentDetailsActivity,
                    this,
                    commentId!!
                )
            }
        }
        // Paired with unregister in onDestroy; onEventBus receives events only while registered.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the model is stored here, so after recreation openComment reads as false and
        // commentId as null, and neither the comment dialog nor the reply page opens again.
        outState.putSerializable(EXTRA_MOMENT_MODEL, momentModel?.toJson())
    }

    private fun initView() {
        fullscreen(false)

        // Pads the title bar by the status bar height so its content sits below the status bar.
        findViewById<TitleBar>(R.id.title_bar).padding(top = getStatusBarHeight())

        findViewById<TextView>(R.id.tv_content).text = momentModel?.text

        // A null category counts as 0. Categories 0 and 1 differ only in the course block and its
        // course and lesson names, category 2 hides the publish time and reward button, and any
        // other value leaves the layout's defaults.
        when (momentModel?.category ?: 0) {
            0 -> {
                findViewById<LinearLayout>(R.id.course_layout).gone()
                findViewById<TextView>(R.id.tv_name).text = "@${momentModel?.senderName}"
                findViewById<TextView>(R.id.tv_publish_time).text =
                    "${momentModel?.role}发布于${momentModel?.createdTime?.toTime("HH:mm")}"
                // At most five medal icons are shown; a medal whose target has no image maps to an
                // empty string and still takes a slot.
                momentModel?.child?.childInfo?.medals?.let {
                    if (it.isNotEmpty()) {
                        findViewById<HorizontalIconList>(R.id.crown_layout)
                            .setIconUrlList(it.take(5).map { medal -> medal.target?.img ?: "" })
                    }
                }
            }
            1 -> {
                findViewById<LinearLayout>(R.id.course_layout).visible()
                findViewById<TextView>(R.id.tv_course_name)
                    .text = momentModel?.lesson?.courseName ?: ""
                findViewById<TextView>(R.id.tv_sub_title)
                    .text = momentModel?.lesson?.lessonName ?: ""
                findViewById<TextView>(R.id.tv_name).text = "@${momentModel?.senderName}"
                findViewById<TextView>(R.id.tv_publish_time).text =
                    "${momentModel?.role}发布于${momentModel?.createdTime?.toTime("HH:mm")}"
                momentModel?.child?.childInfo?.medals?.let {
                    if (it.isNotEmpty()) {
                        findViewById<HorizontalIconList>(R.id.crown_layout)
                            .setIconUrlList(it.take(5).map { medal -> medal.target?.img ?: "" })
                    }
                }
            }
            // The reward button is hidden here, which matches refreshUI leaving the reward text
            // untouched for category 2.
            2 -> {
                findViewById<LinearLayout>(R.id.course_layout).gone()
                findViewById<TextView>(R.id.tv_publish_time).gone()
                findViewById<TextView>(R.id.tv_reward).gone()
                findViewById<TextView>(R.id.tv_name).text = "@${momentModel?.senderName}"
            }
        }
        refreshUI()

        // Only the first content item is checked. For a video, the cover is loaded with a black
        // placeholder and the URL is kept in the player's tag, where startVideo and
        // downloadMomentVideo read it back; image posts leave the tag empty, so playback never
        // starts.
        momentModel?.contents?.let {
            if (!it.isNullOrEmpty()) {
                val per = it.first()
                //当内容是视频时，需要给播放器加上url
                if (per.type == MediaType.VIDEO) {
                    findViewById<ImageView>(R.id.iv_cover).loadImage(
                        per.image, R.color.black
                    )
                    per.video?.let { url ->
                        findViewById<ExoVideoPlayer>(R.id.video_player).tag = url
                    }
                }
            }
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<TitleBar>(R.id.title_bar).setRightClickListener(MoreMenuClickListener(this))
        findViewById<TextView>(R.id.tv_like).setOnClickListener {
            clickLike()
        }
        findViewById<TextView>(R.id.tv_comment).setOnClickListener {
            clickComment()
        }
        findViewById<TextView>(R.id.tv_trans).setOnClickListener {
            clickTrans()
        }
        // Taps and long presses on the reward button are told apart by LongClickTouchListener and
        // go to clickReward or longClickReward.
        findViewById<TextView>(R.id.tv_reward).setOnTouchListener(LongClickTouchListener(
            onClick = {
                clickReward()
            },
            onLongClick = { longClickReward() }
        ))
        // The sender name opens a profile only for teacher moments that carry a user id.
        if (momentModel?.category == MomentModel.Category.TEACHER) {
            momentModel?.userInfo?.id?.let { userId ->
                findViewById<TextView>(R.id.tv_name).setOnClickListener {
                    OtherUserInfoActivity.launch(this, userId)
                }
            }
        }

        // The seek bar stays disabled until onPrepared has set its max to the video duration.
        findViewById<SeekBar>(R.id.seek_bar).isEnabled = false //初始时不能拖动
        findViewById<SeekBar>(R.id.seek_bar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    //do nothing
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    trackingSeek = true
                }

                // The seek uses the bar's progress directly, because max comes from the duration
                // and progress from currentPosition, so they share the player's time unit.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    findViewById<ExoVideoPlayer>(R.id.video_player).seekTo(
                        findViewById<SeekBar>(
                            R.id.seek_bar
                        ).progress.toLong()
                    )
                    trackingSeek = false
                }
            })

        // Tapping the video toggles pause and resume through the same state machine as the
        // lifecycle callbacks.
        findViewById<ExoVideoPlayer>(R.id.video_player).setOnClickListener {
            handleVideo()
        }
        findViewById<ExoVideoPlayer>(R.id.video_player).listener = object : MediaPlayListenerAdapter() {
            override fun onBuffering() {
                findViewById<ProgressBar>(R.id.progress_bar).visible()
            }

            // Once the player is prepared, the bottom controls appear, the bar gets its range and
            // the total time, and the cover is hidden after a 300 ms delay.
            override fun onPrepared() {
                findViewById<LinearLayout>(R.id.bottom_layout).visible()
                findViewById<ProgressBar>(R.id.progress_bar).gone()

                findViewById<SeekBar>(R.id.seek_bar).isEnabled = true
                findViewById<SeekBar>(R.id.seek_bar).max =
                    findViewById<ExoVideoPlayer>(R.id.video_player).duration.toInt()
                findViewById<TextView>(R.id.tv_total_progress).text =
                    findViewById<ExoVideoPlayer>(R.id.video_player).duration.toDuration()

                runOnUIThread(300) { findViewById<FrameLayout>(R.id.cover_layout).gone() }

                safeRun {
                    // Any earlier timer is cancelled first, so preparing again never leaves two
                    // timers refreshing the bar.
                    timer?.cancel()
                    timer = null
                    timer = Timer()
                    // TimerTask runs on the timer's own thread, so the refresh is posted to the UI
                    // thread; the first run comes after 33 ms and then one every 33 ms.
                    timer?.schedule(object : TimerTask() {
                        override fun run() {
                            runOnUIThread {
                                if (!trackingSeek) refreshSeekBar()
                            }
                        }
                    }, PROGRESS_BAR_REFRESH_PERIOD, PROGRESS_BAR_REFRESH_PERIOD)
                }
            }

            // On completion the play icon shows again so the user can start over.
            override fun onCompletion() {
                findViewById<ProgressBar>(R.id.progress_bar).gone()
                findViewById<ImageView>(R.id.iv_play).visible()
            }
        }
    }

    /**
     * ui初始化和刷新
     */
    private fun refreshUI() {
        // A count of zero or a missing count shows the action label instead of a number; a
        // positive count is shortened by toSimplicityNumber. The same rule is used for comments,
        // shares and rewards below.
        val likeCount = momentModel?.likeCount ?: 0
        findViewById<TextView>(R.id.tv_like).text =
            if (likeCount > 0) likeCount.toSimplicityNumber() else "点赞"
        // The icon above the like text switches between the liked and unliked drawables.
        if (momentModel?.liked == true) {
            findViewById<TextView>(R.id.tv_like).setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, R.drawable.svg_liked_details, 0, 0
            )
        } else {
            findViewById<TextView>(R.id.tv_like).setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, R.drawable.svg_like_details, 0, 0
            )
        }

        val commentCount = momentModel?.commentCount ?: 0
        findViewById<TextView>(R.id.tv_comment).text =
            if (commentCount > 0) commentCount.toSimplicityNumber() else "评论"

        val shareCount = momentModel?.shareCount ?: 0
        findViewById<TextView>(R.id.tv_trans).text =
            if (shareCount > 0) shareCount.toSimplicityNumber() else "转发"

        if (momentModel?.category != 2) {
            //分类2不展示投喂
            val feedsCount = momentModel?.feedsCount ?: 0
            findViewById<TextView>(R.id.tv_reward).text =
                if (feedsCount > 0) feedsCount.toSimplicityNumber() else "投喂"
        }
    }

    /**
     * 根据视频播放进度刷新seekBar
     */
    fun refreshSeekBar() {
        // The time text and the thumb both come from currentPosition; for the bar the Long is cut
        // to an Int.
        findViewById<TextView>(R.id.tv_current_progress).text =
            findViewById<ExoVideoPlayer>(R.id.video_player).currentPosition.toDuration()
        findViewById<SeekBar>(R.id.seek_bar).progress =
            findViewById<ExoVideoPlayer>(R.id.video_player).currentPosition.toInt()
    }

    private fun startVideo() {
        // The tag holds the URL set in initView; without it this method does nothing.
        val videoUrl = findViewById<ExoVideoPlayer>(R.id.video_player).tag as? String
        videoUrl?.let {
            findViewById<ExoVideoPlayer>(R.id.video_player).dataSource = it.toUri()
            findViewById<ExoVideoPlayer>(R.id.video_player).start()
        }
    }

    override fun onResume() {
        super.onResume()

        // Resumes only a paused player. A video the user paused by tapping is also in this state,
        // so it resumes on return too.
        if (findViewById<ExoVideoPlayer>(R.id.video_player).isPausing) handleVideo()
    }

    override fun onPause() {
        super.onPause()

        // Leaving the screen pauses playback through handleVideo, which also shows the play icon.
        if (findViewById<ExoVideoPlayer>(R.id.video_player).isPlaying) handleVideo()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters, then cancels the timer before the player is stopped and released so no
        // refresh touches a released player.
        EventBus.getDefault().unregister(this)
        timer?.cancel()
        timer = null
        //随着activity onDestroy 停止并释放
        if (findViewById<ExoVideoPlayer>(R.id.video_player).isPlaying) findViewById<ExoVideoPlayer>(
            R.id.video_player
        ).stop()
        findViewById<ExoVideoPlayer>(R.id.video_player).release()
    }

    /**
     * Three-way toggle: playing pauses and shows the play icon, paused resumes and hides it, and
     * any other state loads the source and starts from the beginning.
     */
    internal fun handleVideo() {
        when {
            findViewById<ExoVideoPlayer>(R.id.video_player).isPlaying -> {
                findViewById<ImageView>(R.id.iv_play).visible()
                findViewById<ExoVideoPlayer>(R.id.video_player).pause()
            }
            findViewById<ExoVideoPlayer>(R.id.video_player).isPausing -> {
                findViewById<ImageView>(R.id.iv_play).gone()
                findViewById<ExoVideoPlayer>(R.id.video_player).start()
            }
            else -> {
                findViewById<ImageView>(R.id.iv_play).gone()
                startVideo()
            }
        }
    }

    /**
     * 删除动态
     */
    internal fun deleteMoment() {
        // Uses the model's id. On success the screen closes; on failure it shows the returned
        // message or a fallback text.
        momentModel?.run {
            showLoading()
            momentManager.deleteMoment(lifecycleScope, id) { success, message ->
                dismissLoading()
                if (success) this@MomentDetailsActivity.finish()
                else toast(message ?: "删除失败")
            }
        }
    }

    /**
     * 点赞或取消点赞动态
     */
    private fun clickLike() {
        momentModel?.run {
            // Picks a bound function reference from the current liked flag; both take the model
            // and a callback, which here only dismisses the loading view.
            val method = if (liked) momentVM::unlikeMoment else momentVM::likeMoment
            showLoading()
            method(this) { dismissLoading() }
        }
    }

    /**
     * 点击评论动态
     */
    private fun clickComment() {
        // Stops here unless checkAccount passes.
        if (!accountManager.checkAccount(this)) return
        momentModel?.run {
            commentDialog.setMomentModel(this).show(supportFragmentManager, "MomentComment")
        }
    }

    /**
     * 单击投喂
     */
    private fun clickReward() {
        // The reward result is ignored through an empty callback.
        momentModel?.run { momentVM.reward(this) {} }
    }

    /**
     * 长按投喂
     */
    private fun longClickReward(): Boolean {
        // With a coin balance above zero, a long press rewards like a tap and returns false;
        // otherwise it shows the top-up dialog and returns true.
        if (walletManager.wallet.coin > 0) {
            momentModel?.run { momentVM.reward(this) {} }
            return false
        }
        CustomDialog(this)
            .setTitle("提示")
            .setMessage(SpannableString("暂无猫饼，无法投喂小鱼干哦~\n\n可直接充值喵饼，也可通过评价老师、发布作品、作品分享和作品评论活跃行为获得喵饼").apply {
                // Offset 16 falls just after the two newlines, so the whole second paragraph is
                // drawn grey.
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@MomentDetailsActivity, R.color.colorTextGray)),
                    16,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            })
            .setCancelListener("取消")
            .setConfirmListener("充值喵饼") {
                // The confirm button leads to the top-up screen.
                RechargeCatActivity.launch(this)
            }
            .show()
        return true
    }

    /**
     * 转发
     */
    private fun clickTrans() {
        // Sharing needs a logged-in account, the same check as commenting.
        if (!accountManager.checkAccount(this)) return

        ShareDialog(this)
            .setShareTypeList(
                arrayListOf(
                    ShareDialog.ShareType.WX_IM, ShareDialog.ShareType.WX_TIMELINE,
                    ShareDialog.ShareType.DOWNLOAD
                )
            )
            .setOnSelectListener { shareType ->
                momentModel?.run {
                    // Chat sharing passes the whole model. Timeline sharing has three cases chosen
                    // by the contents: none sends no media, a first item that is a video sends
                    // that video URL, and anything else sends the image list.
                    when (shareType) {
                        ShareDialog.ShareType.WX_IM -> {
                            sharedTools.shareToMomentToMiniProgram(this, shareType)
                        }
                        ShareDialog.ShareType.WX_TIMELINE -> {
                            val contents = contents
                            when {
                                contents.isNullOrEmpty() -> {
                                    sharedTools.shareToMoment(
                                        category,
                                        lifecycleScope,
                                        "",
                                        "${senderName} 来自自己的小纸条",
                                        text,
                                        "",
                                        "",
                                        shareType
                                    )
                                }
                                contents.first().type == MediaType.VIDEO -> {
                                    sharedTools.shareToMoment(
                                        category,
                                        lifecycleScope,
                                        "",
                                        "${senderName} 来自自己的小纸条",
                                        text,
                                        contents.first().video ?: "",
                                        "",
                                        shareType
                                    )
                                }
                                else -> {
                                    // Every item's image is collected, not only the first one.
                                    val imageList = contents.map { it.image }
                                    sharedTools.shareToMoment(
                                        category,
                                        lifecycleScope,
                                        "",
                                        "${senderName} 来自自己的小纸条",
                                        text,
                                        null,
                                        imageList,
                                        shareType
                                    )
                                }
                            }
                        }
                        // When the first item is a video, downloadMomentVideo is used; otherwise
                        // the first image is fetched at 400×400 and saved as PNG. Empty or null
                        // contents do nothing.
                        ShareDialog.ShareType.DOWNLOAD -> {
                            contents?.let {
                                if (it.isNotEmpty()) {
                                    if (it.first().type == MediaType.VIDEO) {
                                        downloadMomentVideo()
                                    } else getBitmapByImageUrl(it.first().image, 400, 400) { bmp: Bitmap? ->
                                        if (bmp != null) {
                                            bmp.saveToSystemGallery(
                                                this@MomentDetailsActivity,
                                                "image/png"
                                            )
                                            // The completion can run on an IO thread, so the
                                            // toasts are posted to the UI thread.
                                            runOnUIThread { toast("图片保存成功") }
                                        } else runOnUIThread { toast("图片保存失败,请联系客服") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            .show()
    }

    /**
     * 通过url获取图片bitmap
     */
    internal fun getBitmapByImageUrl(
        imageUrl: String?,
        width: Int,
        height: Int,
        completion: ((Bitmap?) -> Unit)
    ) {
        // A null or empty URL calls completion at once on the caller's thread. Otherwise
        // completion runs on an IO thread, because Glide's submit().get() blocks, and any
        // exception is passed on as null.
        if (imageUrl.isNullOrEmpty()) completion.invoke(null)
        else lifecycleScope.launch(Dispatchers.IO) {
            try {
                val bitmap = Glide.with(this@MomentDetailsActivity.applicationContext)
                    .asBitmap()
                    .load(imageUrl)
                    .submit(width, height)
                    .get()
                completion.invoke(bitmap)
            } catch (e: Exception) {
                completion.invoke(null)
            }
        }
    }

    /***下载并保存视频*/
    internal fun downloadMomentVideo() {
        // Reads the same tag URL that initView stored, so only moments whose first item is a video
        // can be downloaded.
        val videoUrl = findViewById<ExoVideoPlayer>(R.id.video_player).tag as? String
        if (videoUrl != null) {
            val winContext = this
            val progressDialog =
                DownloadProgressBarDialog(winContext).apply {
                    setTitle("视频保存中...")
                    setMaxProgress(100)
                    show()
                }
            // The download runs off the main thread, and each progress value is posted to the UI
            // thread for the dialog. When it ends, the dialog is dismissed and a null or empty
            // result is reported as a failure.
            runGlobalIO {
                val result = winDownload(videoUrl) { progress ->
                    (winContext as? FragmentActivity)?.runOnUiThread {
                        (progressDialog as? DownloadProgressBarDialog)?.setProgress(progress.toLong())
                    }

                }
                (winContext as? FragmentActivity)?.runOnUiThread {
                    (progressDialog as? DownloadProgressBarDialog)?.dismiss()
                    if (result.isNullOrEmpty()) toast("保存视频失败,请联系客服")
                    else toast("视频保存成功")
                }
            }
        }
    }

    /** 申请存储读写权限*/
    internal fun checkPermissions(callBack: (() -> Unit)? = null) {
        // Asks for storage read and write permissions. The callback runs on the UI thread only
        // when they are granted; a denial does nothing.
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) { _, isGrant ->
            runOnUiThread {
                if (isGrant) callBack?.invoke()
            }
        }
    }

    /**
     * Delivered on the main thread, so refreshUI can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                (event.obj1 as? MomentModel)?.run {
                    // The model is replaced only for an event about this same moment id, so
                    // updates to other moments are ignored.
                    if (momentModel?.id == id) {
                        momentModel = this
                        refreshUI()
                    }
                }
            }
        }
    }
}
