/*
 * Lets the user pick a cover image for the video given in the MEDIA_URL extra. The trimmer view
 * loads the video and shows its first frame, a seek bar can pick another frame, and a gallery
 * image can be chosen instead. A video frame is kept in tempBitmap and cropped to 3:4 with UCrop.
 * Both the crop result and a gallery pick end in onThumbnailResult. That method either opens
 * PublishMomentActivity, when type is set, or returns the path to the caller. An EventBus event
 * closes the screen once a moment has been published.
 */
package com.velrito.witty.view.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.GlideEngine
import com.velrito.witty.common.ext.bitmap2Uri
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.tempPathForName
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.trim.VideoTrimmerView
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.activity_thumbnail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.Date

class ThumbnailActivity : BaseActivity() {

    /**
     * Stays null when the screen is started through either launch overload, which makes
     * onThumbnailResult return a result instead of opening the publish screen.
     */
    private var type: Type? = null
    private var mediaUrl: String? = null
    private var lessonInfo: WorkModel.Lesson? = null

    /**
     * A 1x1 placeholder keeps this non-null. It is replaced by the first frame or a seek-bar
     * frame, and if neither arrives before clipImageByBitmap runs, the placeholder is what gets
     * cropped.
     */
    private var tempBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * The timestamp is taken once, when the activity is built, so every crop in one instance
     * writes to this same file.
     */
    private val imageFile = File(tempPathForName("temp_thumb_${Date().time}.jpg"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thumbnail)

        // After recreation, the saved bundle is used instead of the intent. lessonInfo travels as
        // JSON both ways, matching onSaveInstanceState.
        if (savedInstanceState != null) {
            type = savedInstanceState.getSerializable(EXTRA_TYPE) as? Type
            mediaUrl = savedInstanceState.getString(MEDIA_URL)
            lessonInfo = savedInstanceState.getString(EXTRA_LESSON_INFO)?.fromJson(WorkModel.Lesson::class.java)
        } else {
            type = intent?.getSerializableExtra(EXTRA_TYPE) as? Type
            mediaUrl = intent?.getStringExtra(MEDIA_URL)
            lessonInfo = intent?.getStringExtra(EXTRA_LESSON_INFO)?.fromJson(WorkModel.Lesson::class.java)
        }

        title_bar.setLeftClickListener { finish() }

        initTrimmerViewListener()

        trimmerView.setMediaSource(true, mediaUrl)

        tv_local.setOnClickListener { choosePicture() }

        // Paired with the unregister in onDestroy, and needed for onEventBus to receive anything.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
        outState.putString(MEDIA_URL, mediaUrl)
        outState.putString(EXTRA_LESSON_INFO, lessonInfo?.toJson())
    }

    /**
     * The picked image comes back through the callback, not onActivityResult. With single
     * selection the loop normally runs once, and cutPath is the picker's own 3:4 crop.
     */
    private fun choosePicture() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.createGlideEngine())
            .selectionMode(PictureConfig.SINGLE)
            .isCamera(false)
            .isEnableCrop(true)
            .withAspectRatio(3, 4)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    result?.forEach {
                        onThumbnailResult(it.cutPath)
                    }
                }

                override fun onCancel() {}
            })
    }

    private fun initTrimmerViewListener() {
        trimmerView.setISetMediaSourceListener(object : VideoTrimmerView.ISetMediaSourceListener {
            override fun start() {
                showLoading()
            }

            // A null first frame leaves the placeholder in place. The duration is shown with
            // integer division, so 65400 becomes "65s".
            override fun success(duration: Long, firstFrame: Bitmap?) {
                dismissLoading()
                firstFrame?.let {
                    tempBitmap = it
                    iv_image.setImageBitmap(it)
                }
                tv_end_time.text = "${duration / 1000}s"
            }

            override fun fail(msg: String?) {
                dismissLoading()
                // Any load failure closes the screen after the toast.
                toast("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
                finish()
            }
        })

        // The seek bar and the OK button are set up only when frame loading succeeds. On failure
        // the seek bar is hidden and OK is never wired.
        trimmerView.setIFrameLoadListener(object : VideoTrimmerView.IFrameLoadListener {
            override fun start() {
            }

            override fun success(duration: Long) {
                seekBar.visibility = View.VISIBLE
                // Progress runs from 0 to duration. moveRedProgress turns it into the argument for
                // getBitmap, and a null frame keeps the previous image.
                seekBar.max = duration.toInt()
                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        trimmerView.moveRedProgress(progress).let {
                            trimmerView.getBitmap(it)?.let {
                                tempBitmap = it
                                iv_image.setImageBitmap(it)
                            }
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }
                })

                tv_ok.setOnClickListener {
                    clipImageByBitmap()
                }
            }

            override fun fail(msg: String?) {
                seekBar.visibility = View.GONE
            }
        })
    }

    /**
     * Writes tempBitmap to a Uri and starts UCrop. The output goes to imageFile at 3:4, capped at
     * 1080x1920, and comes back in onActivityResult under UCrop.REQUEST_CROP.
     */
    internal fun clipImageByBitmap() {
        UCrop.of(tempBitmap.bitmap2Uri(this), Uri.fromFile(imageFile))
            .withAspectRatio(3f, 4f)
            .withMaxResultSize(1080, 1920)
            .start(this)
    }

    override fun onDestroy() {
        // The trimmer is released before the base class tears the activity down.
        trimmerView.destroy()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled crops and other request codes are ignored, so the user stays on this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            UCrop.getOutput(data)?.path?.let {
                onThumbnailResult(it)
            }
        }
    }

    private fun onThumbnailResult(thumbnailPath: String) {
        // Local copies let the when and null checks smart-cast the mutable properties.
        val type = type
        if (type != null) {
            when (type) {
                Type.PUBLISH_MOMENT -> {
                    mediaUrl?.let {
                        // This activity stays open behind the publish screen. It is finished later
                        // by onEventBus.
                        PublishMomentActivity.launchForPublishMoment(this, it, thumbnailPath)
                    }
                }
                Type.PUBLISH_WORK -> {
                    val mediaUrl = mediaUrl
                    val lessonInfo = lessonInfo
                    // If the URL is empty or the lesson is missing, nothing happens and the user
                    // stays here.
                    if (!mediaUrl.isNullOrEmpty() && lessonInfo != null) {
                        PublishMomentActivity.launchForPublishWork(this, mediaUrl, thumbnailPath, lessonInfo)
                    }
                }
            }
        } else {
            // The path is added to the launching intent, and that intent is returned as the result
            // data.
            setResult(Activity.RESULT_OK, intent.putExtra(RESULT_PATH, thumbnailPath))
            finish()
        }
    }

    /**
     * Delivered on the main thread. Only the publish-success action is acted on, and any other
     * action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_publish_moment_success" -> finish()
        }
    }

    enum class Type {
        PUBLISH_MOMENT,
        PUBLISH_WORK
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_LESSON_INFO = "extra_lesson_info"
        /**
         * These keys are public so callers of launch can read RESULT_PATH from the returned
         * intent.
         */
        const val MEDIA_URL = "0001"
        const val RESULT_PATH = "0003"

        /**
         * No request code is used, so the outcome is the publish screen, not a result.
         */
        fun launchForPublishMoment(context: Context, url: String) {
            val intent = Intent(context, ThumbnailActivity::class.java)
            intent.putExtra(MEDIA_URL, url)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_MOMENT)
            context.startActivity(intent)
        }

        /**
         * The lesson is sent as JSON and read back in onCreate with fromJson.
         */
        fun launchForPublishWork(context: Activity, url: String, lessonInfo: WorkModel.Lesson) {
            val intent = Intent(context, ThumbnailActivity::class.java)
            intent.putExtra(MEDIA_URL, url)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_WORK)
            intent.putExtra(EXTRA_LESSON_INFO, lessonInfo.toJson())
            context.startActivity(intent)
        }

        /**
         * No type is set, so the chosen path comes back as RESULT_PATH in the caller's
         * onActivityResult under requestCode.
         */
        fun launch(activity: Activity, requestCode: Int, url: String) {
            val intent = Intent(activity, ThumbnailActivity::class.java)
            intent.putExtra(MEDIA_URL, url)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as the activity overload, except the result is delivered to the fragment's
         * onActivityResult.
         */
        fun launch(fragment: Fragment, requestCode: Int, url: String) {
            val intent = Intent(fragment.context, ThumbnailActivity::class.java)
            intent.putExtra(MEDIA_URL, url)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
