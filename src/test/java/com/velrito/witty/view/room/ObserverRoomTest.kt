/*
 * Checks that a parent can sit in on a running lesson. The seed mother signs in and the teacher
 * joins 三字经. The running lesson for her child is then fetched and set on RoomHelper as
 * observerLesson before ObserverRoomActivity is built. The test waits for the teacher's feed and
 * the app socket, sends a type 1 sync and expects the text sheet to show its text.
 */
package com.velrito.witty.view.room

import android.view.View
import android.widget.TextView
import com.velrito.witty.R
import com.velrito.witty.idleUntil
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getRunningLesson
import com.velrito.witty.net.http.getWaitingLessons
import com.velrito.witty.net.websocket.core.WSState
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.view.room.vm.RoomHelper
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ObserverRoomTest : BackendTest() {

    @Test
    fun aParentSitsInOnTheLessonTheTeacherRunsAndSeesHisSync() {
        signIn(server, "13800000001")
        // idleUntil returns the current child once it is known, and that child's id is used to ask
        // for the running lesson.
        val child = idleUntil { familyManager.currentChild }
        var waiting: List<LessonModel>? = null
        ApiHelper.INSTANCE.getWaitingLessons(GlobalScope, 0L, true, 10) { waiting = it.success }
        // Picks 三字经 among the waiting lessons; first throws if it is absent.
        val lesson = idleUntil { waiting }.first { it.name == "三字经" }
        teacher("join", """{"lesson":"${lesson.id}"}""")
        // as the 旁听 tab asks for the child's running lesson
        var running: LessonModel? = null
        ApiHelper.INSTANCE.getRunningLesson(GlobalScope, child.id) { running = it.success }
        RoomHelper.INSTANCE.observerLesson = idleUntil { running }
        // The running lesson must be the one the teacher joined.
        assertEquals(lesson.id, running!!.id)
        val room = Robolectric.buildActivity(ObserverRoomActivity::class.java).setup().get()
        // the teacher's feed is subscribed: the hint goes
        until { room.findViewById<View>(R.id.hint).visibility == View.GONE }
        // the app's socket is up (the sync comes through it)
        until { socketProvider.status == WSState.OPEN }
        teacher("sync", """{"lesson":"${lesson.id}","type":1,"action":1,"mid":"人之初，性本善"}""")
        // The sync's mid text must appear in the RoomTextPicker sheet, as it does in the class
        // room.
        val sheet = idleUntil { ShadowDialog.getLatestDialog() as? RoomTextPicker }
        assertEquals("人之初，性本善", sheet.findViewById<TextView>(R.id.text).text.toString())
    }
}
