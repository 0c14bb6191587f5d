/*
 * Day tabs run from midnight today for DAYS days. Picking a day rebuilds the time grid from the
 * timetable, and confirm passes the chosen slot's start time to callback and closes the dialog.
 * Booked lessons arrive later from checkTimetable, after which the current day is redrawn, so
 * slots may show at first and then drop out. now and firstDay are fixed when the dialog is
 * constructed.
 */
package com.velrito.witty.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velrito.witty.R
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.model.account.Timetable
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.checkTimetable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * Picks a lesson start time from a teacher's timetable for the next [DAYS] days. A timetable
 * element covers its date's day, or with autoRepeat every week on its day (1 Monday .. 7 Sunday);
 * each piece is a half-hour slot from 00:00 (piece 18 = 09:00). Past slots and slots overlapping
 * the teacher's booked lessons (/lesson/preview/teacher-timetable) are left out.
 */
class DateSelectDialog(
    private val teacherId: String,
    private val timetable: Timetable,
    selectType: SelectType,
    private val callback: (startTime: Long) -> Unit
) : BottomSheetDialogFragment() {

    enum class SelectType { ALL }

    companion object {
        private const val DAYS = 7
        /**
         * One day and one half-hour slot, both in milliseconds.
         */
        private const val DAY = 24 * 3600 * 1000L
        private const val PIECE = 30 * 60 * 1000L
    }

    /**
     * The form the fragment manager uses when it makes the dialog again (rotation, process
     * restore): the teacher and the callback are gone with the old one, so it closes at once.
     */
    constructor() : this("", Timetable(), SelectType.ALL, {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated instance has saved state, which is how the empty constructor's copy is
        // recognised. dismissAllowingStateLoss does not throw if state is already saved.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    private val now = System.currentTimeMillis()
    /**
     * Midnight of the current day in the device's time zone, which is the first tab.
     */
    private val firstDay = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    /**
     * Booked lessons from the server; the list stays empty until checkTimetable answers, so every
     * future slot shows at first.
     */
    private var booked = listOf<LessonModel.Appointment>()
    private val dayAdapter = SelectAdapter { showDay(it) }
    /**
     * Time slots only need to record the selection, which confirm reads.
     */
    private val timeAdapter = SelectAdapter { }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_date_select, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_day).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = dayAdapter
        }
        view.findViewById<RecyclerView>(R.id.rv_time).apply {
            layoutManager = GridLayoutManager(context, 4)
            adapter = timeAdapter
        }
        // The selection is set before setList, so the first tab binds as selected.
        dayAdapter.selected = firstDay
        // E.g. firstDay at Monday 00:00 gives the midnights of Monday through Sunday.
        dayAdapter.setList(List(DAYS) { firstDay + it * DAY })
        showDay(firstDay)
        view.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            val startTime = timeAdapter.selected
            if (startTime == null) {
                requireContext().toast("请选择上课时间")
            } else {
                callback(startTime)
                dismiss()
            }
        }
        // The range runs from now to the end of the last tab's day.
        ApiHelper.INSTANCE.checkTimetable(lifecycleScope, teacherId, now, firstDay + DAYS * DAY) { result ->
            withContext(Dispatchers.Main) {
                booked = result.success ?: listOf()
                // Redraws the day in view so slots overlapping bookings drop out; this also clears
                // any chosen time.
                showDay(dayAdapter.selected ?: firstDay)
            }
        }
    }

    private fun showDay(day: Long) {
        // Maps Calendar's 1 Sunday .. 7 Saturday to the timetable's 1 Monday .. 7 Sunday: Sunday 1
        // becomes 7, Monday 2 becomes 1.
        val weekday = Calendar.getInstance().apply { timeInMillis = day }.get(Calendar.DAY_OF_WEEK).let { if (it == 1) 7 else it - 1 }
        // Repeating timetables match by weekday, others by a date inside this day. Pieces from all
        // matching elements are merged without duplicates and sorted, then turned into times:
        // piece 19 gives day + 19 × 30 min = 09:30. A slot stays only if it starts after now and
        // its half hour overlaps no booking. A 09:30–10:00 slot beside a 10:00–11:00 lesson is
        // kept.
        val slots = timetable.element
            .filter { if (timetable.autoRepeat) it.day == weekday else it.date in day until day + DAY }
            .flatMap { it.piece }.distinct().sorted()
            .map { day + it * PIECE }
            .filter { t -> t > now && booked.none { t < it.endTime && t + PIECE > it.startTime } }
        // Any chosen time belonged to the previous list, so it is cleared.
        timeAdapter.selected = null
        timeAdapter.setList(slots)
        view?.findViewById<View>(R.id.tv_empty)?.visibility = if (slots.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Day tabs ("周一 12.18") and time slots ("09:30"), one of each selected.
     */
    private inner class SelectAdapter(private val onSelect: (Long) -> Unit) :
        BaseQuickAdapter<Long, BaseViewHolder>(R.layout.item_date_select) {
        /**
         * Start time in millis of the chosen item; null while none is picked.
         */
        var selected: Long? = null

        override fun convert(holder: BaseViewHolder, item: Long) {
            val tv = holder.getView<TextView>(R.id.tv_text)
            // Both instances share this class and are told apart by identity with dayAdapter.
            tv.text = if (this === dayAdapter) {
                "周" + "日一二三四五六"[Calendar.getInstance().apply { timeInMillis = item }.get(Calendar.DAY_OF_WEEK) - 1] +
                        "\n" + item.toTime("MM.dd")
            } else item.toTime("HH:mm")
            val isSelected = item == selected
            tv.setTextColor(ContextCompat.getColor(context, if (isSelected) R.color.white else R.color.colorTitle))
            tv.setBackgroundResource(if (isSelected) R.drawable.shape_item_single_selected else R.drawable.shape_item_single_select)
            holder.itemView.setOnClickListener {
                selected = item
                // The whole list is rebound so the old choice loses its highlight.
                notifyDataSetChanged()
                onSelect(item)
            }
        }
    }
}
