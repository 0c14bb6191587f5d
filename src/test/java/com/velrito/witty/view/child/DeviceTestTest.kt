/*
 * Walks ChildDeviceTestActivity through its checks in order: camera, speaker, then a voice loud
 * enough. At the end the activity must finish with RESULT_OK after 进入教室 is tapped. Each tap waits
 * 350 ms first, and each later step waits for the view or button label that the previous step
 * sets.
 */
package com.velrito.witty.view.child

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.velrito.witty.R
import com.velrito.witty.net.BackendTest
import com.velrito.witty.idleUntil
import com.velrito.witty.until
import com.velrito.witty.view.child.device_test.ChildDeviceTestActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTestTest : BackendTest() {

    private fun tap(activity: Activity, id: Int) {
        Thread.sleep(350) // taps closer than 300 ms are dropped
        activity.findViewById<View>(id).performClick()
    }

    @Test
    fun cameraSpeakerAndALoudEnoughVoiceLeadToTheClassRoom() {
        val activity = Robolectric.buildActivity(ChildDeviceTestActivity::class.java).setup().get()
        tap(activity, R.id.btn_nice) // 看到了
        // btn_positive exists only once the speaker step's view is shown, so the test waits for it
        // before tapping.
        until { activity.findViewById<View>(R.id.btn_positive) != null }
        tap(activity, R.id.btn_positive) // 听到了
        val speak = idleUntil { activity.findViewById<Button>(R.id.btn_nice)?.takeIf { it.text == "按住说话" } }
        val down = SystemClock.uptimeMillis()
        // A press and hold: DOWN starts listening, and UP is sent only after the label turns to
        // 下一步. UP reuses the same downTime, so both events belong to one gesture.
        speak.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // the microphone hears more than 60 dB
        until { speak.text == "下一步" }
        speak.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        tap(activity, R.id.btn_nice)
        until { activity.findViewById<Button>(R.id.btn_nice)?.text == "进入教室" }
        tap(activity, R.id.btn_nice)
        // The shadow reports the result code the activity set before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(true, activity.isFinishing)
    }
}
