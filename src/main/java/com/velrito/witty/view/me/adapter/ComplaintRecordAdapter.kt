/*
 * Lists complaint records with a course name, lesson name, age category, teacher and finish time,
 * all read from the record's lesson, and loads further pages through LoadMoreModule. A missing
 * lesson or a missing nested field blanks only that part of the row.
 */
package com.velrito.witty.view.me.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.net.http.response.TeachComplaintModel

class ComplaintRecordAdapter :
    BaseQuickAdapter<TeachComplaintModel, BaseViewHolder>(R.layout.item_complaint_record),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: TeachComplaintModel) {
        val courseName: TextView = holder.getView(R.id.tv_course_name)
        val lesName: TextView = holder.getView(R.id.tv_les_name)
        val ageCate: TextView = holder.getView(R.id.tv_age_cate)
        val teacher: TextView = holder.getView(R.id.tv_teacher)
        val finishTime: TextView = holder.getView(R.id.tv_finish_time)

        val lesson = item.lesson
        // Only the course name gets the placeholder text. A missing lesson name or age name sets
        // null text, which a TextView shows as empty.
        courseName.text = (lesson?.courseName ?: "未知")
        lesName.text = (lesson?.name)
        ageCate.text = (lesson?.category?.age?.name)
        teacher.text = ("老师：" + (lesson?.appointment?.teacher?.teacherInfo?.name ?: ""))
        // The finish time is formatted as year.month.day hour:minute. Without a time, only the
        // label prefix remains.
        finishTime.text = ("完课时间：" + (lesson?.finishedTime?.toTime("yyyy.MM.dd HH:mm") ?: ""))
    }

}
