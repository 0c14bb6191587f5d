/*
 * Records video through CameraActivity opened for publishing a moment. A first recording of about
 * 4 s must be refused with the under-10-seconds toast, and the button must go back to 拍摄. A second
 * recording of more than 10.5 s is accepted, and confirming it starts ThumbnailActivity. The clip
 * handed on is measured with MediaMetadataRetriever and must last at least 10 000 ms. The waits
 * use real wall-clock time, so the test runs for more than 14 seconds.
 */
package com.velrito.witty.view.common

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.TextView
import com.velrito.witty.R
import com.velrito.witty.idleUntil
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraRecordTest : BackendTest() {

    @Test
    fun aVideoRecordedThroughCameraXAndTheBeautyRecorderGoesOnToTheThumbnailScreen() {
        signIn(server, "13800000001")
        // The throwaway host only starts CameraActivity; the intent it started is taken from the
        // shadow application and used to build the camera screen.
        CameraActivity.launchForPublishMoment(Robolectric.buildActivity(Activity::class.java).setup().get())
        val app = RuntimeEnvironment.getApplication()
        val camera = Robolectric.buildActivity(CameraActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity })
            .setup().get()
        val button = camera.findViewById<TextView>(R.id.btn_video)
        // 拍摄 once the camera is open; a recording of 4 s is refused, however long the recorder takes to finish it
        until { if (button.text != "停止") button.performClick(); button.text == "停止" }
        val short = System.currentTimeMillis() + 4_000
        until { System.currentTimeMillis() > short }
        button.performClick()
        // Both conditions are needed: the toast shows the refusal, and the 拍摄 label shows the
        // recorder is idle again before the next recording starts.
        until { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString() == "录制视频不得少于10秒" && button.text == "拍摄" }
        // 停止 after more than the 10 s least
        until { if (button.text != "停止") button.performClick(); button.text == "停止" }
        // 10 500 ms leaves half a second above the 10 s minimum.
        val end = System.currentTimeMillis() + 10_500
        until { System.currentTimeMillis() > end }
        button.performClick()
        // iv_ok is waited for until it is visible, because only then is the finished clip ready to
        // confirm.
        idleUntil { camera.findViewById<View>(R.id.iv_ok).takeIf { it.visibility == View.VISIBLE } }.performClick()

        val thumbnail = idleUntil { shadowOf(app).nextStartedActivity }
        assertTrue(thumbnail.component!!.className == ThumbnailActivity::class.java.name)
        val duration = MediaMetadataRetriever().run {
            setDataSource(thumbnail.getStringExtra(ThumbnailActivity.MEDIA_URL))
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        }
        // The duration metadata is a string of milliseconds.
        assertTrue(duration!!.toLong() >= 10_000)
    }
}
