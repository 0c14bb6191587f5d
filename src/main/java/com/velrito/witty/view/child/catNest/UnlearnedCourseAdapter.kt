/*
 * Binds each LessonModel to an item_unlearned_course row, showing its category's age name, the
 * course name, the lesson name and the appointed teacher's name; LoadMoreModule adds paged loading
 * to the list.
 */
package com.velrito.witty.view.child.catNest

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.model.course.LessonModel

class UnlearnedCourseAdapter : BaseQuickAdapter<LessonModel, BaseViewHolder>(R.layout.item_unlearned_course),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: LessonModel) {
        // Each lazy view lookup runs only on first access, and each view is used once below.
        val courseIndex by lazy {
            holder.getView<TextView>(R.id.course_index)
        }
        val course by lazy {
            holder.getView<TextView>(R.id.course)
        }
        val teacher by lazy {
            holder.getView<TextView>(R.id.teacher)
        }

        holder.getView<TextView>(R.id.stage).text = item.category.age.name
        course.text = item.courseName
        courseIndex.text = item.name
        // Any null link in the appointment chain yields an empty string, which also overwrites
        // text left over from a recycled row.
        teacher.text = item.appointment?.teacher?.teacherInfo?.name ?: ""
    }
}
