/*
 * Binds lessons into rows that show a lesson name, a status icon and label, and a cat marker on at
 * most one row. The marked lesson is held in showCatModel, which setList(list, showCat) picks
 * before handing the list to the base adapter. Changing it refreshes only the rows of the old and
 * new marked lessons.
 */
package com.velrito.witty.view.child.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.model.course.LessonModel
import kotlin.properties.Delegates

class AgainstMouseAdapter: BaseQuickAdapter<LessonModel, BaseViewHolder>(R.layout.item_child_against_mouse1) {

    /**
     * Compared by id, so swapping in another object with the same id does nothing, and null to
     * null never notifies; e.g. old id at index 2 and new at index 5 refresh rows 2 and 5, and an
     * id not found in data gives -1 and is skipped.
     */
    var showCatModel: LessonModel? by Delegates.observable(null) { _, old, new  ->
        if (new?.id != old?.id) {
            val oldIdx = data.indexOfFirst { it.id == old?.id }
            val newIdx = data.indexOfFirst { it.id == new?.id }
            if (oldIdx >= 0) {
                notifyItemChanged(oldIdx)
            }
            if (newIdx >= 0) {
                notifyItemChanged(newIdx)
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: LessonModel) {
        val lesson = holder.getView<TextView>(R.id.lesson)
        val cat = holder.getView<ImageView>(R.id.cat)
        val icStatus = holder.getView<ImageView>(R.id.ic_status)
        val status = holder.getView<TextView>(R.id.status)
        lesson.text = item.courseName
        //设置可见，第一个可见的课程
        if(showCatModel == item){
            cat.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned whether
            // marked or not.
            cat.visibility = View.INVISIBLE
        }

        lesson.text = item.name

        // Statuses 0 and 1 share the pending label, 2 is the finished label, and every other value
        // falls to the error icon and its own text color.
        when(item.status){
            0,1 ->{
              icStatus.setImageResource(R.drawable.ic_clock)
                status.setTextColor(Color.parseColor("#ff453C30"))
                status.text = "待上"
            }
            2 ->{
                icStatus.setImageResource(R.drawable.ic_clock_green)
                status.setTextColor(Color.parseColor("#ff453C30"))
                status.text = "已上"
            }
            else ->{
                icStatus.setImageResource(R.drawable.ic_clock_red)
                status.setTextColor(Color.parseColor("#ffff3131"))
                status.text = "异常"
            }
        }

    }

    fun setList(list: Collection<LessonModel>?, showCat: Boolean) {
        // Marks the status-0 lesson with the earliest appointment start; a lesson with no
        // appointment or start time sorts last via Long.MAX_VALUE, and sortedBy keeps list order
        // on ties. A null or empty list, or no status-0 lesson, leaves no marker.
        showCatModel = if (showCat) {
            list?.takeUnless { it.isEmpty() }?.filter {
                it.status == 0
            }?.sortedBy { it.appointment?.startTime ?: Long.MAX_VALUE }?.firstOrNull()
        } else {
            null
        }
        // Runs after showCatModel is set, so the observer looks up row indices in the data held
        // before this list is installed.
        setList(list)
    }
}
