/*
 * Lets the user choose a segment of a video, trims it into a temporary mp4 and passes the
 * resulting path on. The companion launchers put the URL, and for work publishing a type and
 * lesson JSON, into the intent. onCreate reads these back from saved state or the intent, attaches
 * the VideoTrimmerView listeners and then sets the media source. The trimmer's callbacks drive the
 * ExoVideoPlayer, which plays the file held by VideoTrimmerView.VideoTrimmerUtil, while a timer
 * pushes the playback position back to the trimmer. A finished trim either opens ThumbnailActivity
 * or is returned as the activity result, and an EventBus event can close the screen.
 */
package com.velrito.witty.view.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getTempDir
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.trim.VideoTrimmerView
import com.velrito.witty.widget.video.ExoVideoPlayer
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TrimmerActivity : BaseActivity() {

    /**
     * Each instance owns its own timer thread, and onDestroy cancels it.
     */
    private val timer = Timer()

    /**
     * Stays null for the plain launch calls, so onTrimmerResult takes its setResult branch for
     * them.
     */
    private var type: Type? = null
    private var mediaUrl: String? = null
    private var lessonInfo: WorkModel.Lesson? = null

    companion object {
        /**
         * Used both as the intent extra key and as the saved-state key for the URL.
         */
        const val MEDIA_URL = "0001"
        const val RESULT_PATH = "0003"

        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_LESSON_INFO = "extra_lesson_info"

        /**
         * No type extra is set here, so the trimmed path comes back to the caller through
         * onActivityResult under RESULT_PATH.
         */
        fun launch(activity: Activity, requestCode: Int, url: String) {
            val intent = Intent(activity, TrimmerActivity::class.java)
            intent.putExtra(MEDIA_URL, url)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launch(fragment: Fragment, requestCode: Int, url: String) {
            val intent = Intent(fragment.context, TrimmerActivity::class.java)
            intent.putExtra(MEDIA_URL, url)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Started without a request code, because this path hands off to ThumbnailActivity instead
         * of returning a result; the lesson travels as a JSON string.
         */
        fun launchForPublishWork(context: Context, url: String, lessonInfo: WorkModel.Lesson) {
            val intent = Intent(context, TrimmerActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_WORK)
            intent.putExtra(MEDIA_URL, url)
            intent.putExtra(EXTRA_LESSON_INFO, lessonInfo.toJson())
            context.startActivity(intent)
        }
    }

    enum class Type {
        PUBLISH_MOMENT,
        PUBLISH_WORK
    }

    /**
     * Runs during construction, before onCreate: the first tick comes after 1000 ms, then one
     * every 16 ms, about 60 a second, and fixed-rate scheduling fires ticks back to back after a
     * delay to catch up.
     */
    init {
        // Keeps the trimmer's progress marker in step with playback
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // The player is read on the main thread, its own (and there after onCreate).
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val currentPosition = findViewById<ExoVideoPlayer>(R.id.video_player).currentPosition
                        // A position of 0 or less leaves the marker put until playback has moved
                        // forward.
                        if (currentPosition > 0) {
                            findViewById<VideoTrimmerView>(R.id.trimmerView).moveRedProgress(currentPosition)
                        }
                    }
                })
            }
        }, 1000, 16)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trimmer)

        // Saved state takes precedence so a recreated activity keeps its values, and its keys
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            type = savedInstanceState.getSerializable(EXTRA_TYPE) as? Type
            mediaUrl = savedInstanceState.getString(MEDIA_URL)
            lessonInfo =
                savedInstanceState.getString(EXTRA_LESSON_INFO)?.fromJson(WorkModel.Lesson::class.java)
        } else {
            type = intent?.getSerializableExtra(EXTRA_TYPE) as? Type
            mediaUrl = intent?.getStringExtra(MEDIA_URL)
            lessonInfo = intent.getStringExtra(EXTRA_LESSON_INFO)
                ?.fromJson(WorkModel.Lesson::class.java)
        }

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(View.OnClickListener { finish() })

        // Listeners are attached before the source is set, so the callbacks fired while loading
        // the source are already in place.
        initTrimmerViewListener()
        findViewById<VideoTrimmerView>(R.id.trimmerView).setMediaSource(false, mediaUrl)

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
        outState.putString(MEDIA_URL, mediaUrl)
        // The lesson is saved as JSON, or as null when there is none.
        outState.putString(EXTRA_LESSON_INFO, lessonInfo?.toJson())
    }

    private fun initTrimmerViewListener() {

        // Each tap writes to a new name of the form temp_trimmer_<epoch millis>.mp4 in the temp
        // directory.
        findViewById<TextView>(R.id.tv_ok).setOnClickListener { view ->
            findViewById<VideoTrimmerView>(R.id.trimmerView).trim(
                File(
                    getTempDir(),
                    "temp_trimmer_" + Date().time + ".mp4"
                )
            )
        }

        findViewById<VideoTrimmerView>(R.id.trimmerView).setISetMediaSourceListener(object :
            VideoTrimmerView.ISetMediaSourceListener {

            override fun success(duration: Long, firstFrame: Bitmap) {
                dismissLoading()
                findViewById<TextView>(R.id.tv_end_time).also {
                    // Integer division drops the fraction: a duration of 95400 ms shows as "95s".
                    it.text = (duration / 1000).toString() + "s"
                }
            }

            override fun start() {
                showLoading()
            }

            // A failed load shows a toast and closes the screen, because nothing remains to trim.
            override fun fail(msg: String) {
                dismissLoading()
                toast("下载失败，请稍后重试")
                finish()
            }
        })

        findViewById<VideoTrimmerView>(R.id.trimmerView).setIFrameLoadListener(object :
            VideoTrimmerView.IFrameLoadListener {

            override fun success(duration: Long) {
                // Once frames are loaded, the player is wired for tap-to-toggle and plays the file
                // held by VideoTrimmerUtil; if that file is null, dataSource is set to null.
                findViewById<ExoVideoPlayer>(R.id.video_player).setOnClickListener { view ->
                    handleVideo()
                }
                findViewById<ExoVideoPlayer>(R.id.video_player)
                    .dataSource = (VideoTrimmerView.VideoTrimmerUtil.file?.let { Uri.fromFile(it) })
                findViewById<ExoVideoPlayer>(R.id.video_player).start()
                findViewById<ImageView>(R.id.iv_play).gone()
            }

            override fun start() {
            }

            override fun fail(msg: String) {

            }
        })

        findViewById<VideoTrimmerView>(R.id.trimmerView).setITrimListener(object :
            VideoTrimmerView.ITrimListener {

            override fun start() {
                showLoading()
            }

            override fun success(file: File) {
                dismissLoading()
                onTrimmerResult(file.absolutePath)
            }


            // Passes on the path of the file held by VideoTrimmerUtil instead of a newly trimmed
            // file, and does nothing when that file is null.
            override fun sort(msg: String) {
                VideoTrimmerView.VideoTrimmerUtil.file?.let {
                    onTrimmerResult(it.absolutePath)
                }
            }

            override fun fail(msg: String) {
                dismissLoading()
                toast("裁剪失败")
                finish()
            }
        })

        findViewById<VideoTrimmerView>(R.id.trimmerView).setIVideoListener(object :
            VideoTrimmerView.IVideoListener {

            // The source is reset and playback starts before the seek, so it begins at
            // startPosition.
            override fun start(startPosition: Long) {
                findViewById<ExoVideoPlayer>(R.id.video_player)
                    .dataSource = (VideoTrimmerView.VideoTrimmerUtil.file?.let { Uri.fromFile(it) })
                findViewById<ExoVideoPlayer>(R.id.video_player).start()
                findViewById<ExoVideoPlayer>(R.id.video_player).seekTo(startPosition)
                findViewById<ImageView>(R.id.iv_play).gone()
            }

            override fun stop() {
                findViewById<ExoVideoPlayer>(R.id.video_player).stop()
                findViewById<ImageView>(R.id.iv_play).visible()
            }

            // Moves the player to the time the trimmer reports.
            override fun progressChanged(time: Long) {
                findViewById<ExoVideoPlayer>(R.id.video_player).seekTo(time)
            }
        })

        // The Double passed in is ignored, and only a toast is shown.
        findViewById<VideoTrimmerView>(R.id.trimmerView).setRangeMinListener { _: Double ->
            toast("视频太短了")
        }
    }

    /**
     * Toggles among three states: a playing video pauses and shows the play icon, a paused one
     * resumes, and otherwise playback restarts from the player's tag if it is a String, parsed as
     * a URI; any other tag only hides the icon.
     */
    internal fun handleVideo() {
        if (findViewById<ExoVideoPlayer>(R.id.video_player).isPlaying) {
            findViewById<ImageView>(R.id.iv_play).visible()
            findViewById<ExoVideoPlayer>(R.id.video_player).pause()
        } else if (findViewById<ExoVideoPlayer>(R.id.video_player).isPausing) {
            findViewById<ImageView>(R.id.iv_play).gone()
            findViewById<ExoVideoPlayer>(R.id.video_player).start()
        } else {
            findViewById<ImageView>(R.id.iv_play).gone()
            findViewById<ExoVideoPlayer>(R.id.video_player).tag?.let { tag ->
                (tag as? String)?.let {
                    findViewById<ExoVideoPlayer>(R.id.video_player).dataSource = Uri.parse(it)
                    findViewById<ExoVideoPlayer>(R.id.video_player).start()
                }
            }
        }
    }

    /**
     * Pausing here stops playback while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        findViewById<ExoVideoPlayer>(R.id.video_player).pause()
    }

    override fun onDestroy() {
        // Tears down the trimmer and the player, then cancels the timer so no more ticks post
        // position updates.
        findViewById<VideoTrimmerView>(R.id.trimmerView)?.destroy()
        findViewById<ExoVideoPlayer>(R.id.video_player).release()
        timer.cancel()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun onTrimmerResult(videoPath: String) {
        // For PUBLISH_WORK with no lesson, nothing happens and the screen stays open.
        if (type == Type.PUBLISH_WORK) {
            if (lessonInfo != null) {
                ThumbnailActivity.launchForPublishWork(this, videoPath, lessonInfo!!)
            }
        } else {
            // Any other type, including null, returns the path under RESULT_PATH in the launching
            // intent and closes.
            setResult(Activity.RESULT_OK, intent.putExtra(RESULT_PATH, videoPath))
            finish()
        }
    }

    /**
     * Delivered on the main thread; only the moment-publish success action closes this screen, and
     * other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_publish_moment_success" -> finish()
        }
    }
}
