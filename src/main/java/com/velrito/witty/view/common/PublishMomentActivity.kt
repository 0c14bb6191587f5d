/*
 * Lets the user attach text to a recorded video and its cover image, then publish it as either a
 * plain moment or a work linked to a lesson. The two launch helpers put the type, both file paths
 * and, for works, the lesson as JSON into the intent. onCreate restores those four fields from
 * saved state or the intent, shows the cover and lesson labels, and wires the listeners. The
 * publish button goes through publishMoment or publishWork into publish, which builds the media
 * off the main thread and sends it through momentManager. On success a result dialog offers
 * sharing, which loads the thumbnail through getBitmapByImageUrl; every field set in initParams is
 * read by the later steps.
 */
package com.velrito.witty.view.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.isVideo
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.impl.SimpleTextWatcher
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.manager.media.MediaFactory
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.model.moment.senderName
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class PublishMomentActivity : BaseActivity() {

    companion object {

        /**
         * These keys name both the intent extras and the saved-instance entries, so initParams
         * reads either source with the same names.
         */
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_VIDEO_PATH = "extra_video_path"
        private const val EXTRA_COVER_PATH = "extra_cover_path"
        private const val EXTRA_LESSON_INFO = "extra_lesson_info"

        /**
         * Carried in the Event posted on EventBus once a send succeeds.
         */
        const val EVENT_PUBLISH_MOMENT_SUCCESS = "event_publish_moment_success"

        /**
         * 发布动态
         */
        fun launchForPublishMoment(context: Context, videoPath: String, coverPath: String) {
            // No lesson extra is added here, so initParams leaves lessonInfo null for moments.
            val intent = Intent(context, PublishMomentActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_MOMENT)
            intent.putExtra(EXTRA_VIDEO_PATH, videoPath)
            intent.putExtra(EXTRA_COVER_PATH, coverPath)
            context.startActivity(intent)
        }

        /**
         * 发布作品
         */
        fun launchForPublishWork(
            context: Context,
            videoPath: String,
            coverPath: String,
            lessonInfo: WorkModel.Lesson
        ) {
            val intent = Intent(context, PublishMomentActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_WORK)
            intent.putExtra(EXTRA_VIDEO_PATH, videoPath)
            intent.putExtra(EXTRA_COVER_PATH, coverPath)
            // The lesson travels as a JSON string and is decoded again with fromJson in
            // initParams.
            intent.putExtra(EXTRA_LESSON_INFO, lessonInfo.toJson())
            context.startActivity(intent)
        }
    }

    enum class Type {

        PUBLISH_MOMENT,

        PUBLISH_WORK,
    }

    /**
     * Also the fallback when the extra or saved entry is missing or is not a Type.
     */
    private var type: Type = Type.PUBLISH_MOMENT
    private var videoPath: String? = null
    private var coverPath: String? = null
    private var lessonInfo: WorkModel.Lesson? = null

    /**
     * Created on first access, which only happens when the user chooses to share after a
     * successful publish.
     */
    private val sharedTools by lazy {
        ShareTools(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_moment)
        // initParams must run first because initView and initListener both read type, coverPath,
        // videoPath and lessonInfo.
        initParams(savedInstanceState)
        initView()
        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Mirrors the intent extras so a recreated activity restores itself from the bundle; a
        // null lessonInfo is stored as a null string and comes back as null.
        outState.putSerializable(EXTRA_TYPE, type)
        outState.putString(EXTRA_VIDEO_PATH, videoPath)
        outState.putString(EXTRA_COVER_PATH, coverPath)
        outState.putString(EXTRA_LESSON_INFO, lessonInfo?.toJson())
    }

    private fun initParams(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // The safe cast plus elvis falls back to PUBLISH_MOMENT if the stored value is absent
            // or of another type.
            type = savedInstanceState.getSerializable(EXTRA_TYPE) as? Type ?: Type.PUBLISH_MOMENT
            videoPath = savedInstanceState.getString(EXTRA_VIDEO_PATH)
            coverPath = savedInstanceState.getString(EXTRA_COVER_PATH)
            lessonInfo = savedInstanceState.getString(EXTRA_LESSON_INFO)?.fromJson(WorkModel.Lesson::class.java)
        } else {
            type = intent?.getSerializableExtra(EXTRA_TYPE) as? Type ?: Type.PUBLISH_MOMENT
            videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
            coverPath = intent.getStringExtra(EXTRA_COVER_PATH)
            lessonInfo = intent.getStringExtra(EXTRA_LESSON_INFO)?.fromJson(WorkModel.Lesson::class.java)
        }
    }

    private fun initView() {
        when (type) {
            Type.PUBLISH_MOMENT -> {
                findViewById<ConstraintLayout>(R.id.course_layout).gone()
                findViewById<ShapeableImageView>(R.id.image).loadImage(coverPath)
            }
            Type.PUBLISH_WORK -> {
                // Each label falls back to the same placeholder text when lessonInfo is null or
                // the field is null.
                findViewById<TextView>(R.id.tv_course_name).text = lessonInfo?.courseName ?: "未知"
                findViewById<TextView>(R.id.tv_course_sub_name).text = lessonInfo?.lessonName ?: "未知"
                findViewById<ShapeableImageView>(R.id.image).loadImage(coverPath)
            }
            else -> {
            }
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        findViewById<ShapeableImageView>(R.id.image).setOnClickListener {
            // Tapping the cover opens the video preview only when a video path exists; otherwise
            // the tap does nothing.
            videoPath?.run {
                PreviewMediaActivity.launchForVideo(this@PublishMomentActivity, this)
            }
        }

        // 输入框监听
        findViewById<EditText>(R.id.et_content).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Enables publishing only for text with non-whitespace content, e.g. "  " disables
                // the button and " hi " enables it.
                findViewById<WittyButton>(R.id.btn_publish).isEnabled = s.toString().trim().isNotEmpty()
            }
        })

        // 发布
        findViewById<WittyButton>(R.id.btn_publish).setOnClickListener {
            it.repeatClickLock(500L)

            // 内容
            val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
            // Checked again here because the watcher only runs after the text changes, so it does
            // not decide the button state before the first edit.
            if (content.isEmpty()) {
                toast("请输入内容")
                return@setOnClickListener
            }
            // 发布
            when (type) {
                Type.PUBLISH_MOMENT -> publishMoment(content)
                Type.PUBLISH_WORK -> publishWork(content)
                else -> {
                }
            }
        }
    }

    /**
     * 发布动态
     */
    private fun publishMoment(content: String) {
        // Copied into locals so the null checks smart-cast them to String for the publish call.
        val videoPath = videoPath
        val coverPath = coverPath
        if (videoPath.isNullOrEmpty() || coverPath.isNullOrEmpty()) {
            return
        }
        publish(videoPath, coverPath, content)
    }

    /**
     * 发布作品
     */
    private fun publishWork(content: String) {
        val videoPath = videoPath
        val coverPath = coverPath
        // Returns silently, with no message, if either path is null or empty or the lesson is
        // missing.
        if (videoPath.isNullOrEmpty() || coverPath.isNullOrEmpty() || lessonInfo == null) {
            return
        }
        publish(videoPath, coverPath, content, lessonInfo)
    }

    /**
     * 发布
     */
    private fun publish(
        videoPath: String,
        coverPath: String,
        content: String,
        lessonInfo: WorkModel.Lesson? = null
    ) {
        // 判断是否是视频
        if (!videoPath.isVideo()) {
            toast("只能发布视频")
            return
        }
        // The video check runs before the loading indicator is shown, so a rejected file shows
        // only the toast.
        showLoading()
        // Creating the media objects runs off the main thread; sendMoment is called on the main
        // thread, as its refusals call back at once on the caller's thread.
        GlobalScope.launch(Dispatchers.Main) {
            // The video and the cover are created one after the other, not in parallel.
            val video = withContext(Dispatchers.IO) { MediaFactory.createForVideo(videoPath) }
            val coverImage = withContext(Dispatchers.IO) { MediaFactory.createForImage(coverPath) }
            momentManager.sendMoment(lifecycleScope, video, coverImage, content, lessonInfo) { model, rewardModel, error ->
                dismissLoading()
                // A non-null model means success; a null model falls through to the error toast.
                model?.run {
                    EventBus.getDefault().post(Event(EVENT_PUBLISH_MOMENT_SUCCESS))
                    // With a reward of, say, 3 coins the message shows 3 and the wallet is
                    // refreshed; a null reward or 0 coins shows the other message and skips the
                    // refresh.
                    val message = if (rewardModel != null && rewardModel.coin > 0) {
                        walletManager.updateWallet(lifecycleScope) { _, _ -> }
                        "恭喜您获得了${rewardModel.coin}个喵饼"
                    } else {
                        "今日的喵饼都已装入您的囊中~"
                    }
                    val dialog = CustomDialog(this@PublishMomentActivity)
                        .setTitle("发布成功")
                        .setMessage(message)
                        .setConfirmListener("分享到朋友圈", false) { dialog ->
                            showLoading()
                            // The first content image becomes the share thumbnail; if there is
                            // none, getBitmapByImageUrl completes at once with a null bitmap and
                            // the share still goes ahead.
                            val imageUrl = model.contents?.firstOrNull()?.image
                            val title = "${model.senderName}宝贝在星语App发布作品啦，快来给TA点赞加油吧！"
                            // Requests a 200 by 200 bitmap for the share thumbnail.
                            getBitmapByImageUrl(imageUrl, 200, 200) { bitmap ->
                                dismissLoading()

                                // 分享
                                sharedTools.share(
                                    "https://www.app.example/static/vue-share?momentId=%s".format(model.id),
                                    title,
                                    "点击这里领取语言能力测评课程 >",
                                    bitmap,
                                    SharePlatform.TIMELINE
                                )
                                // 分享动态
                                momentManager.shareMoment(lifecycleScope, model) { _, _, _ ->
                                    // do nothing
                                }
                                // Dismissing here also finishes the activity through the dismiss
                                // listener set below.
                                dialog.dismiss()
                            }
                        }
                        .setCancelListener("立即查看") {
                            // Opens the details screen for the newly published moment.
                            MomentDetailsActivity.launch(this@PublishMomentActivity, model)
                        }
                    // Every dismissal of the dialog closes the publish screen, so the user cannot
                    // publish the same video twice from it.
                    dialog.setOnDismissListener {
                        finish()
                    }
                    dialog.show()
                } ?: run {
                    // Shows the error's description, or a generic failure text when there is no
                    // error or description.
                    toast(error?.localizedDescription ?: "发布失败")
                }
            }
        }
    }

    private fun getBitmapByImageUrl(
        imageUrl: String?,
        width: Int,
        height: Int,
        completion: (bitmap: Bitmap?) -> Unit
    ) {
        // A null or empty URL skips Glide entirely and reports a null bitmap on the calling
        // thread.
        if (imageUrl.isNullOrEmpty()) {
            completion(null)
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // submit().get() blocks until Glide finishes, hence the IO dispatcher; runCatching
            // turns any load failure into a null bitmap instead of a crash.
            val bitmap = runCatching {
                Glide.with(this@PublishMomentActivity)
                    .asBitmap()
                    .load(imageUrl)
                    .submit(width, height)
                    .get()
            }.getOrNull()
            // The completion is delivered on the main thread because it dismisses loading, shares
            // and closes the dialog.
            withContext(Dispatchers.Main) {
                completion(bitmap)
            }
        }
    }
}
