/*
 * Mutable data holder of a course name, finish time and lesson index.
 */
package com.velrito.witty.net.http.request

data class ComplaintTeacherExtra(var courseName:String?,var finishedTime:Long,var lessonIndex:Int)
