/*
 * Reports one lesson's attendance timings as events: type 1 for the delay from scheduled start to
 * first join, type 3 for each offline gap, and type 2 for unused lesson time at finish. Its state
 * lives in MMKV under keys that include the lesson id, so it survives restarts. Call report on
 * each join status change and reportLessonFinished when the lesson ends.
 */
package com.velrito.witty.manager.room

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.reportEvent
import com.velrito.witty.view.room.vm.JoinStatus
import com.tencent.mmkv.MMKV
import java.util.Date
import kotlinx.coroutines.GlobalScope

class ClassRoomReporter(val lesson: LessonModel, val target : Int) {

    private val mmkv by lazy { MMKV.defaultMMKV() }

    val defaultStartTime by lazy {
        lesson.appointment?.startTime ?: 0L
    }

    val defaultFinishTime by lazy {
        lesson.appointment?.endTime ?: 0L
    }

    /**
     * The getter decodes a new list each time, so changes must be assigned back; missing or
     * unparsable data gives an empty list.
     */
    private var online : ArrayList<Long>
        get() {
            val value = mmkv.decodeString("ClassRoomReporter.online.${lesson.id}")
            if(value != null){
                val tmp = value.fromJson(object : TypeToken<ArrayList<Long>>(){})
                if(tmp != null){
                    return tmp
                }
            }
            return arrayListOf()
        }
        set(value) {
            mmkv.encode("ClassRoomReporter.online.${lesson.id}", value.toJson())
        }

    /**
     * Zero means no open gap; only the first OFFLINE after a reconnect sets it.
     */
    private var offlineDate : Long
        get() = mmkv.decodeLong("ClassRoomReporter.offlineDate.${lesson.id}",0)
        set(value) { mmkv.encode("ClassRoomReporter.offlineDate.${lesson.id}", value) }


    fun report(status : JoinStatus){
        val now = getTrueTime(Date())
        if(status == JoinStatus.ONLINE){
            val list = online
            // Only the first ONLINE ever records a time; start 1000 and now 1600 reports 600,
            // while joining early reports nothing.
            if(list.isEmpty()){
                list.add(now)
                online = list
                val duration = now - defaultStartTime
                if(duration > 0){
                    report(1,duration)
                }
            }else if(offlineDate != 0L){
                val duration = Math.max(now - offlineDate,0)
                offlineDate = 0
                report(3,duration)
            }
        }else{
            if(status == JoinStatus.OFFLINE){
                if(offlineDate == 0L){
                    offlineDate = now
                }
            }
        }
    }

    fun reportLessonFinished(classTime : Long){
        val now = getTrueTime(Date())
        if(offlineDate != 0L){
            val duration = Math.max(now - offlineDate, 0)
            offlineDate = 0
            report(3,duration)
        }
        // Only a positive remainder is sent, and only when target is 1.
        val duration = lesson.duration - classTime
        if(duration > 0 && target == 1){
            report(2,duration)
        }
    }

    private fun report(type : Int, duration : Long){
        val event = LessonModel.Event().apply {
            this.type = type
            this.target = this@ClassRoomReporter.target
            this.duration = duration
            this.reporter = accountManager.currentAccount?.id ?: ""
            this.lessonId = lesson.id
        }
        // The result of the report is ignored
        ApiHelper.INSTANCE.reportEvent(GlobalScope, event){

        }
    }


}
