/*
 * Runs a child's class room against the test backend, driving the teacher's side with commands
 * sent through teacher. openClassRoom signs in the seed mother, picks the waiting lesson 三字经 and
 * has the teacher join. It then loads the lesson into a ClassRoomVM set on RoomHelper, and only
 * after that builds ClassRoomActivity. Each test waits for the media engine and the app socket to
 * be online before sending sync commands. Finally it polls the lesson until the backend holds what
 * the room reported: an attendance event in one test, an uploaded record in the other.
 */
package com.velrito.witty.view.room

import android.view.View
import android.widget.TextView
import com.velrito.witty.R
import com.velrito.witty.idleUntil
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.manager.room.ClassRoomReporter
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getWaitingLessons
import com.velrito.witty.net.websocket.core.WSState
import com.velrito.witty.signIn
import com.velrito.witty.until
import com.velrito.witty.view.child.ClassFinishedDialog
import com.velrito.witty.view.room.vm.ClassRoomVM
import com.velrito.witty.view.room.vm.JoinStatus
import com.velrito.witty.view.room.vm.RoomHelper
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ClassRoomTest : BackendTest() {

    /** 小明's mother in child mode, the lesson 三字经 run by its teacher, and the class room open on it. */
    private fun openClassRoom(): ClassRoomActivity {
        signIn(server, "13800000001")
        // The waiting lessons are requested only once a current child is known.
        until { familyManager.currentChild != null }
        var waiting: List<LessonModel>? = null
        ApiHelper.INSTANCE.getWaitingLessons(GlobalScope, 0L, true, 10) { waiting = it.success }
        val lesson = idleUntil { waiting }.first { it.name == "三字经" }
        // The teacher joins first, and the lesson loaded after that is the one the room is opened
        // on.
        teacher("join", """{"lesson":"${lesson.id}"}""")
        var running: LessonModel? = null
        ClassRoomVM.load(GlobalScope, lesson.id, { running = it }, {})
        // The view model is placed on RoomHelper before the activity is built.
        RoomHelper.INSTANCE.classRoomVM = ClassRoomVM(idleUntil { running })
        return Robolectric.buildActivity(ClassRoomActivity::class.java).setup().get()
    }

    @Test
    fun theChildPublishesSeesTheTeacherFollowsHisSyncIsToldTheClassIsOverAndReportedLeavingEarly() {
        val room = openClassRoom()
        val engine = room.engine
        val teacher = engine.lesson.appointment!!.teacher
        // published and subscribed to the teacher's feed through the Janus stand-in
        until { engine.isOnline(engine.publisher.userId) && engine.isOnline(teacher.id) }
        // The subscriber's id must equal the teacher's phone, not his user id.
        assertEquals(teacher.phone, engine.subscriber.id)
        until { room.findViewById<View>(R.id.hint).visibility == View.GONE }
        assertTrue(engine.subscriber.videoTrack != null)
        // the app's socket is up (the sync comes through it)
        until { socketProvider.status == WSState.OPEN }

        // A sync of type 1, action 1 carrying a mid text must open a RoomTextPicker that shows
        // that text.
        teacher("sync", """{"lesson":"${engine.lesson.id}","type":1,"action":1,"mid":"人之初，性本善"}""")
        val sheet = idleUntil { ShadowDialog.getLatestDialog() as? RoomTextPicker }
        assertEquals("人之初，性本善", sheet.findViewById<TextView>(R.id.text).text.toString())

        // A sync of type 6, action 1 must show the rest layout and leave the room's view model
        // paused.
        teacher("sync", """{"lesson":"${engine.lesson.id}","type":6,"action":1}""")
        until { room.findViewById<View>(R.id.rest_layout).visibility == View.VISIBLE }
        assertTrue(room.roomVM.isPaused)

        // joining again with no drop between reports no offline gap
        ClassRoomReporter(engine.lesson, 1).report(JoinStatus.ONLINE)
        // The finish command must bring up ClassFinishedDialog.
        teacher("finish", """{"lesson":"${engine.lesson.id}"}""")
        idleUntil { ShadowDialog.getLatestDialog() as? ClassFinishedDialog }
        // the attendance the reporter sent is kept on the lesson
        val event = idleUntil {
            var lesson: LessonModel? = null
            ClassRoomVM.load(GlobalScope, engine.lesson.id, { lesson = it }, {})
            idleUntil { lesson }.events.firstOrNull()
        }
        assertEquals(LessonModel.Event.Type.LEFT_EARLY, event.type)
        assertEquals(engine.account.id, event.reporter)
        // 20 * 60_000 is 1,200,000 ms, which is twenty minutes. The event's duration must exceed
        // it.
        assertTrue(event.duration > 20 * 60_000)
    }
    @Test
    fun theTeachersRecordCommandRecordsTheChildsFrontCameraAndTheRecordIsUploadedForTheLesson() {
        val room = openClassRoom()
        val engine = room.engine
        until { engine.isOnline(engine.publisher.userId) && engine.isOnline(engine.lesson.appointment!!.teacher.id) }
        until { socketProvider.status == WSState.OPEN }
        // A sync of type 4, action 1 starts the recording, and action 3 below ends it.
        teacher("sync", """{"lesson":"${engine.lesson.id}","type":4,"action":1}""")
        // two seconds of the child's front camera
        val end = System.currentTimeMillis() + 2000
        // until keeps running the main looper while the wall clock passes the end, so the room
        // keeps working through the two seconds.
        until { System.currentTimeMillis() > end }
        teacher("sync", """{"lesson":"${engine.lesson.id}","type":4,"action":3}""")
        // the record's upload reaches the lesson (/lesson/record) and the stand-in keeps the video uploaded
        val record = idleUntil {
            var lesson: LessonModel? = null
            ClassRoomVM.load(GlobalScope, engine.lesson.id, { lesson = it }, {})
            idleUntil { lesson }.getRecords()?.firstOrNull()
        }
        // The record's video URL is downloaded in full.
        val bytes = URL(record.video).readBytes()
        // Bytes 4 to 7 of an MP4-family file hold the ftyp box type, so this checks that the
        // upload is such a video.
        assertEquals("ftyp", String(bytes, 4, 4))
        // The roughly two-second record must report a duration of at least 1.
        assertTrue(record.duration >= 1f)
    }
}
