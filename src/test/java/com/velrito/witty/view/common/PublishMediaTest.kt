package com.velrito.witty.view.common

import android.app.Activity
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.graphics.Bitmap
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.witty.widget.video.ExoVideoPlayer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.idleUntil
import com.velrito.witty.makeVideo
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.model.moment.MomentModel
import kotlinx.coroutines.GlobalScope
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishMediaTest : BackendTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The activity the app starts next, started as the phone would. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(): T {
        val intent = idleUntil { shadowOf(app).nextStartedActivity }
        // The cast is unchecked: if T is not the class actually started, the caller fails with a
        // ClassCastException when it uses the result.
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun <T : View> shown(activity: Activity, id: Int): T =
        idleUntil { activity.findViewById<T>(id)?.takeIf { it.visibility == View.VISIBLE } }

    @Test
    fun aVideoPickedFromTheGalleryIsPublishedWithAFrameAsCoverAndShownInItsDetails() {
        signIn(server, "13800000001") // the seeded family manager, mother of 小明
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // A 12-second clip; the preview test below reads a clip made the same way as 12 000 ms
        // long.
        val video = makeVideo(File(dcim, "Camera/clip.mp4"), 12)
        // Registers the file's path in the media store, so the gallery picker lists it.
        app.contentResolver.insert(MediaStore.Files.getContentUri("external"),
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, video.path) })

        CameraActivity.launchForPublishMoment(Robolectric.buildActivity(Activity::class.java).setup().get())
        val camera = next<CameraActivity>()
        camera.findViewById<View>(R.id.chose_layout).performClick()
        val picker = next<Activity>()
        val grid = picker.findViewById<RecyclerView>(R.id.picture_recycler)
        // Checks the first item in the picker's grid, which the picker shows once its items are
        // loaded.
        idleUntil { grid.getChildAt(0)?.findViewById<View>(R.id.btnCheck) }.performClick()
        picker.findViewById<View>(R.id.picture_tv_ok).performClick()
        // Back on the camera screen, iv_ok becomes visible once the picked video is taken in.
        shown<View>(camera, R.id.iv_ok).performClick()

        val moment = coverAndPublish("小明的新视频")
        assertEquals("小明的新视频", moment.text)
        // Equal bytes show the gallery video was uploaded as it was picked.
        assertArrayEquals(video.readBytes(), download(moment.contents!!.first().video!!))
    }

    private fun download(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()

    /** From ThumbnailActivity on: a frame of the video as the cover, cropped 3:4, the text, publish, 立即查看. */
    private fun coverAndPublish(text: String): MomentModel {
        val thumbnail = next<ThumbnailActivity>()
        shown<View>(thumbnail, R.id.seekBar)
        thumbnail.findViewById<View>(R.id.tv_ok).performClick()
        // The crop screen is started by the thumbnail screen after tv_ok.
        val crop = next<Activity>()
        shadowOf(crop).clickMenuItem(R.id.menu_crop)
        until { crop.isFinishing }
        // The crop screen and the thumbnail screen are built separately, so the crop result is
        // handed back to the thumbnail screen with the crop's intent, result code and data.
        shadowOf(thumbnail).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        val publish = next<PublishMomentActivity>()
        publish.findViewById<EditText>(R.id.et_content).setText(text)
        publish.findViewById<View>(R.id.btn_publish).performClick()
        // Only a showing dialog that has btn_cancel counts, so any other dialog shown on the way
        // is passed over.
        val dialog = idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.btn_cancel) != null } }
        dialog.findViewById<View>(R.id.btn_cancel).performClick() // 立即查看
        // The details screen holds the published moment, which the callers check against the text
        // and video they sent.
        return next<MomentDetailsActivity>().momentModel!!
    }

    @Test
    fun theChildsHomeworkVideoIsPublishedUntrimmedAsAWorkOfItsLesson() {
        signIn(server, "13800000001")
        var works: List<WorkModel>? = null
        courseManager.getWorks(GlobalScope, 0, true, 10) { _, w, _ -> works = w }
        // The getWorks callback assigns works later, so the looper runs until it is set; the first
        // work is then used.
        val work = idleUntil { works }.first()

        // The work's first video and its lesson are handed to the trimmer, so the moment can be
        // published as a work of that lesson.
        TrimmerActivity.launchForPublishWork(Robolectric.buildActivity(Activity::class.java).setup().get(), work.contents[0].video!!, work.lesson)
        val trimmer = next<TrimmerActivity>()
        // The end-time label reads 4s once the video is loaded and its length is known.
        idleUntil { trimmer.findViewById<TextView>(R.id.tv_end_time).text.toString().takeIf { it == "4s" } }
        trimmer.findViewById<View>(R.id.tv_ok).performClick() // the whole video: nothing to cut

        val moment = coverAndPublish("第1课作业")
        assertEquals(work.lesson.lessonName, moment.lesson!!.lessonName)
        // Both files are downloaded and compared, so the video was published without being cut.
        assertArrayEquals(download(work.contents[0].video!!), download(moment.contents!!.first().video!!))
    }

    @Test
    fun aTextOfMoreThan30CharactersIsRefusedAndTheScreenStays() {
        signIn(server, "13800000001")
        val video = makeVideo(File(app.cacheDir, "long.mp4"), 12)
        val cover = File(app.cacheDir, "cover.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        PublishMomentActivity.launchForPublishMoment(Robolectric.buildActivity(Activity::class.java).setup().get(), video.path, cover.path)
        val publish = next<PublishMomentActivity>()
        // 31 characters, one more than the 30 allowed.
        publish.findViewById<EditText>(R.id.et_content).setText("字".repeat(31))
        publish.findViewById<View>(R.id.btn_publish).performClick()
        until { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString() == "内容不能超过30个字符" }
        // Refusal keeps the screen open with the text still in it.
        assertFalse(publish.isFinishing)
    }

    @Test
    fun aPreviewShowsTheVideoOrPictureGiven() {
        val dir = app.cacheDir
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        PreviewMediaActivity.launchForVideo(home, makeVideo(File(dir, "preview.mp4"), 12).path)
        val video = next<PreviewMediaActivity>()
        val player = shown<ExoVideoPlayer>(video, R.id.player)
        // The 12-second clip is reported as 12 000 ms once the player knows the duration.
        assertEquals(12_000L, idleUntil { player.duration.takeIf { it > 0 } })

        val picture = File(dir, "preview.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        PreviewMediaActivity.launchForImage(home, picture.path)
        val image = shown<SubsamplingScaleImageView>(next<PreviewMediaActivity>(), R.id.scaleImageView)
        // sWidth and sHeight are the source image's size and stay 0 until it is decoded; 300 by
        // 400 matches the bitmap written above.
        assertEquals(300 to 400, idleUntil { (image.sWidth to image.sHeight).takeIf { image.sWidth > 0 } })
    }
}
