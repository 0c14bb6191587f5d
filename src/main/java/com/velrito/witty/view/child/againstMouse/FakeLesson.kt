/*
 * Declares a LessonModel subclass that adds no members of its own.
 */
package com.velrito.witty.view.child.againstMouse

import com.velrito.witty.model.course.LessonModel

class FakeLesson : LessonModel() {
}
