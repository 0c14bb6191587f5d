/*
 * Single shared instance, built through a private nested object, that holds the current class-room
 * view model and the observed lesson.
 */
package com.velrito.witty.view.room.vm

import com.velrito.witty.model.course.LessonModel

class RoomHelper private constructor() {

    var classRoomVM: ClassRoomVM? = null
    var observerLesson: LessonModel? = null

    private object Singleton {
        val value = RoomHelper()
    }

    companion object {
        val INSTANCE = Singleton.value
    }

}
