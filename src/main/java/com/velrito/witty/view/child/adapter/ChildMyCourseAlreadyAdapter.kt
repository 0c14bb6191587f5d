/*
 * Binds a short lesson row with course name, lesson name, teacher name and a status label. A
 * missing teacher shows the "not selected" text. Status 0 is pending, 1 is in class and 2 is
 * completed; any other value is shown as voided.
 */
package com.velrito.witty.view.child.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.widget.FontTextView

class ChildMyCourseAlreadyAdapter : BaseQuickAdapter<LessonModel, BaseViewHolder>(R.layout.item_child_my_course_already) {
    override fun convert(holder: BaseViewHolder, item: LessonModel) {
        val tvCourseName = holder.getView<FontTextView>(R.id.tv_course_name)
        val tvTeacherName = holder.getView<FontTextView>(R.id.tv_teacher_name)
        val tvLessonName = holder.getView<FontTextView>(R.id.tv_lesson_name)
        val tvStatus = holder.getView<FontTextView>(R.id.tv_status)

        tvCourseName.text = item.courseName

        tvTeacherName.text = item.appointment?.teacher?.teacherInfo?.name ?: "未选择"

        tvLessonName.text = item.name

        when(item.status){
            0 ->{
                tvStatus.text = "待上课程"
            }
            1 ->{
                tvStatus.text = "上课中"
            }
            2 ->{
                tvStatus.text = "已完成"
            }
            else ->{
                tvStatus.text = "已作废"
            }
        }

    }
}
