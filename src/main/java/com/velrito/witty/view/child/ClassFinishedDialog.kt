/*
 * Builds a non-cancelable summary dialog for one finished LessonModel: the constructor inflates
 * the layout, binds its views and fills them through setup, and the finish button runs the
 * caller's callback and then dismisses. Medal rewards appear in a horizontal list fed by an inner
 * adapter that makes plain square image views in code.
 */
package com.velrito.witty.view.child

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.wallet.MedalModel
import com.velrito.witty.net.http.response.OwnedGoods
import com.velrito.witty.view.base.BaseAdapter

class ClassFinishedDialog(context: Context, lesson: LessonModel, finish: () -> Unit) : AlertDialog(context, R.style.CustomDialog) {

    private val lessonName: TextView
    private val lessonStage: TextView
    private val fishCount: TextView
    private val medalList: RecyclerView
    private val time: TextView
    private val teacher: TextView
    private val btnFinish: TextView

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_class_finished, null)
        lessonName = dialogView.findViewById(R.id.lesson_name)
        lessonStage = dialogView.findViewById(R.id.lesson_stage)
        fishCount = dialogView.findViewById(R.id.fish_count)
        medalList = dialogView.findViewById(R.id.medal_list)
        time = dialogView.findViewById(R.id.time)
        teacher = dialogView.findViewById(R.id.teacher)
        btnFinish = dialogView.findViewById(R.id.btn_finish)
        // The callback runs before dismiss, so it runs while the dialog is still showing.
        btnFinish.setOnClickListener {
            finish()
            dismiss()
        }
        setView(dialogView)
        // With cancel disabled, back presses and outside taps do not close the dialog, leaving the
        // finish button as its own way to close.
        setCancelable(false)
        setup(lesson)
    }

    private fun setup(lesson: LessonModel) {
        lessonName.text = lesson.name
        lessonStage.text = lesson.category.age.name
        // A missing reward shows as ×0.
        fishCount.text = "×${lesson.reward?.feed ?: 0}"
        time.text = "时长：${lesson.runningTime.toTime("hh:mm")}-${lesson.finishedTime.toTime("hh:mm")}"
        // Any missing link in the appointment chain leaves the text null, so the view shows
        // nothing.
        teacher.text = lesson.appointment?.teacher?.teacherInfo?.name
        val medals = lesson.reward?.medals
        // Hides the list for both a null and an empty medal list, so no blank row is left.
        if (medals.isNullOrEmpty()) {
            medalList.visibility = View.GONE
        } else {
            setupMedalList(medals)
        }
    }

    private fun setupMedalList(medals: List<OwnedGoods<MedalModel>>) {
        val adapter = MedalAdapter()
        medalList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        medalList.adapter = adapter
        adapter.addAll(medals)
    }

    inner class MedalAdapter : BaseAdapter<OwnedGoods<MedalModel>, MedalAdapter.ViewHolder>() {
        /**
         * Each medal is an 84dp square with 8dp on both sides, so one item takes 100dp of row
         * width; the adapter is inner so it can read the dialog's context for these.
         */
        private val size = context.dip(84)
        private val margin = context.dip(8)

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // The cast holds because onCreateViewHolder makes every item view a bare ImageView.
            fun bind(medal: OwnedGoods<MedalModel>) {
                (itemView as ImageView).loadImage(medal.target?.img)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val imageView = ImageView(parent.context)
            val params = ViewGroup.MarginLayoutParams(size, size).apply {
                marginStart = margin
                marginEnd = margin
            }
            imageView.layoutParams = params
            return ViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
    }
}
