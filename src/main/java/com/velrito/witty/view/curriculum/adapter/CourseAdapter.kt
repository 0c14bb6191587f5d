/*
 * Binds lesson items into cards inside one vlayout DelegateAdapter section, showing the course,
 * age tag, duration, status, and the booked teacher and time or placeholders. Click listeners are
 * set once per view holder. They map the adapter position to an index in this section with
 * delegate.findOffsetPosition, look up the item, and pass it to an optional callback. The manager
 * flag is shared by bind, which decides which change and comment controls appear, and by the
 * teacher and date row clicks, which do nothing when it is false. Changing the flag affects a row
 * only once that row is bound again.
 */
package com.velrito.witty.view.curriculum.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.margin
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.view.base.BaseDelegateAdapter
import com.velrito.witty.widget.ShadowLayout
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyLayout
import com.velrito.witty.widget.WittyTextView

/**
 * Each callback is optional; when one is null, the matching click does nothing after the position
 * check.
 */
class CourseAdapter(
    val delegate: DelegateAdapter,
    private val layoutHelper: LayoutHelper,
    val changeTeacher: ((LessonModel) -> Unit)? = null,
    val changeDate: ((LessonModel) -> Unit)? = null,
    val commentTeacher: ((LessonModel) -> Unit)? = null
) : BaseDelegateAdapter<LessonModel, CourseAdapter.CourseViewHolder>() {

    /**
     * False by default; the owner sets it to show the change controls and the comment button.
     */
    var manager = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseViewHolder =
        CourseViewHolder(parent.inflate(R.layout.item_course))

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        // The position is passed on only so the first card can get a larger top margin.
        holder.bind(getItem(position), position)
    }

    /**
     * Returns the helper from the constructor, so the caller decides how this section is laid out.
     */
    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    inner class CourseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val cardView: ShadowLayout = itemView.findViewById(R.id.card_view)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvSubTitle: TextView = itemView.findViewById(R.id.tv_subTitle)
        private val tvTag: WittyTextView = itemView.findViewById(R.id.tv_tag)
        private val tvStatus: WittyTextView = itemView.findViewById(R.id.tv_status)
        private val layoutTeacher: WittyLayout = itemView.findViewById(R.id.layout_teacher)
        private val layoutDate: WittyLayout = itemView.findViewById(R.id.layout_date)
        private val tvTeacher: TextView = itemView.findViewById(R.id.tv_teacher)
        private val tvChangeTeacher: TextView = itemView.findViewById(R.id.tv_change_teacher)
        private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        private val tvChangeDate: TextView = itemView.findViewById(R.id.tv_change_date)
        private val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
        private val btnCommentTeacher: WittyButton = itemView.findViewById(R.id.btn_comment_teacher)

        /**
         * Colors are resolved once per holder rather than on every bind.
         */
        private val colorTheme = ContextCompat.getColor(itemView.context, R.color.colorTheme)
        private val colorHint = ContextCompat.getColor(itemView.context, R.color.colorHint2)
        private val colorTitle = ContextCompat.getColor(itemView.context, R.color.colorTitle)

        init {

            // These listeners read manager at tap time, so a row stops responding as soon as the
            // flag turns false, even before it is rebound.
            layoutTeacher.setOnClickListener {
                // 只有管理者才能点击
                if (!manager) return@setOnClickListener
                doWithPosition {
                    // The holder position counts across all DelegateAdapter sections;
                    // findOffsetPosition turns it into an index in this section. The range check
                    // drops stale or out-of-range positions, such as a tap during removal.
                    delegate.findOffsetPosition(it).let { position ->
                        if (position in 0 until itemCount) {
                            changeTeacher?.invoke(getItem(position))
                        }
                    }
                }
            }

            layoutDate.setOnClickListener {
                // 只有管理者才能点击
                if (!manager) return@setOnClickListener
                doWithPosition {
                    delegate.findOffsetPosition(it).let { position ->
                        if (position in 0 until itemCount) {
                            changeDate?.invoke(getItem(position))
                        }
                    }
                }
            }

            // 评价老师
            btnCommentTeacher.setOnClickListener {
                // Unlike the rows above, this click is not gated here; the button is only
                // reachable because bind shows it for managers on finished lessons.
                doWithPosition {
                    delegate.findOffsetPosition(it).let { position ->
                        if (position in 0 until itemCount) {
                            commentTeacher?.invoke(getItem(position))
                        }
                    }
                }
            }
        }

        fun bind(lessonModel: LessonModel, position: Int) {
            // Both cases set the margin because holders are recycled: the first card gets 16dp on
            // top and every other card gets 1dp.
            cardView.margin(top = itemView.context.dip(if (position == 0) 16 else 1))
            tvName.text = lessonModel.courseName
            tvSubTitle.text = lessonModel.name

            lessonModel.category.age.name.let {
                tvTag.text = it
                // An empty age name hides the tag, so no blank chip is left behind.
                tvTag.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            }
            // Duration is taken as milliseconds and shown in whole minutes, for example 5,400,000
            // / 60,000 gives 90, shown as 90分钟.
            tvDuration.text = "时长：${(lessonModel.duration / (1000 * 60)).toInt()}分钟"
            val appointment = lessonModel.appointment
            // A non-null appointment means the lesson is booked, so real values are shown in title
            // colors.
            if (appointment != null) {
                // 已预约
                tvTeacher.setCompoundDrawableTintList(ColorStateList.valueOf(colorTheme))
                tvTeacher.setTextColor(colorTitle)
                // A missing teacherInfo shows an empty name instead of failing.
                tvTeacher.text = appointment.teacher.teacherInfo?.name ?: ""
                tvChangeTeacher.text = "更换老师"
                tvDate.setCompoundDrawableTintList(ColorStateList.valueOf(colorTheme))
                tvDate.setTextColor(colorTitle)
                tvDate.text = appointment.startTime.toTime("MM月dd日 HH:mm")
                tvChangeDate.text = "更换时间"
            } else {
                // Unbooked lessons show 未选 placeholders in the hint color, for both the text and
                // the icon tint.
                tvTeacher.setCompoundDrawableTintList(ColorStateList.valueOf(colorHint))
                tvTeacher.setTextColor(colorHint)
                tvTeacher.text = "未选"
                tvChangeTeacher.text = "选择老师"
                tvDate.setCompoundDrawableTintList(ColorStateList.valueOf(colorHint))
                tvDate.setTextColor(colorHint)
                tvDate.text = "未选"
                tvChangeDate.text = "选择时间"
            }
            // All three optional controls are hidden first, so a recycled holder cannot keep
            // visibility from the item it showed before; the status branch then shows only what
            // applies.
            btnCommentTeacher.gone()
            tvChangeTeacher.gone()
            tvChangeDate.gone()
            when (lessonModel.status) {
                // Only a pending lesson lets a manager see the change-teacher and change-time
                // links.
                0 -> {
                    // 待上课
                    tvStatus.text = "待上课"
                    tvStatus.set(textColor = colorTheme)

                    // 更换老师、更换时间
                    if (manager) {
                        tvChangeTeacher.visible()
                        tvChangeDate.visible()
                    }
                }
                1 -> {
                    // 上课中
                    tvStatus.text = "上课中"
                    tvStatus.set(textColor = colorTheme)
                }
                2 -> {
                    // 已完成
                    tvStatus.text = "已完成"
                    tvStatus.set(textColor = Color.parseColor("#DEDEDE"))
                    if (manager) {
                        val evaluation = lessonModel.evaluation
                        if (evaluation != null) {
                            val updatedTime = evaluation.updatedTime
                            btnCommentTeacher.text = "更改评价"
                            // An existing evaluation can be edited only while updatedTime is null
                            // or not positive. After a positive timestamp is set, the button still
                            // shows but is disabled.
                            btnCommentTeacher.isEnabled = updatedTime == null || updatedTime <= 0
                        } else {
                            btnCommentTeacher.text = "评价老师"
                            btnCommentTeacher.isEnabled = true
                        }
                        btnCommentTeacher.visible()
                    }
                }
                else -> {
                    // 异常
                    tvStatus.text = "异常"
                    // Any status other than 0, 1 or 2 is shown as an error in red.
                    tvStatus.set(textColor = Color.parseColor("#FF6060"))
                }
            }
        }

    }
}
