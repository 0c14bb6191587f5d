/*
 * Lets the user pick a teacher and a start time for one lesson, then book it. The lesson arrives
 * as JSON in the launch intent or the saved state. loadRefresh fetches the course's teachers into
 * teacherList. Each sort button rebuilds sortList from teacherList, and filter then narrows it by
 * the drawer's checked tags and hands the result to the list adapter. Choosing a time stores one
 * teacher-to-time entry in the adapter's selectedTimeMap, and the title bar's right button reads
 * that entry, runs courseManager.checkTime and then appointment, and closes the screen on success.
 */
package com.velrito.witty.view.curriculum

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getAccount
import com.velrito.witty.net.http.getCourseTeachers
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.curriculum.adapter.SelectTeacherAdapter
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.DateSelectDialog

import kotlinx.android.synthetic.main.activity_select_teacher.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectTeacherActivity : BaseActivity() {
  companion object {
    /**
     * Used both as the intent extra key and as the saved-state key, so onCreate can read the
     * lesson from either with the same name.
     */
    private const val EXTRA_LESSON_MODEL = "extra_lesson_model"
    /**
     * The lesson travels as a JSON string extra, which onCreate turns back into a LessonModel with
     * fromJson.
     */
    fun launch(context: Context, lessonModel: LessonModel) {
      val intent = Intent(context, SelectTeacherActivity::class.java)
      intent.putExtra(EXTRA_LESSON_MODEL, lessonModel.toJson())
      context.startActivity(intent)
    }
  }
  /**
   * The row callbacks, in order, open a web page built from the teacher's id, open the schedule
   * picker through clickSelectTime, and reload the teacher list.
   */
  private val adapter: SelectTeacherAdapter by lazy {
    SelectTeacherAdapter(
      { teacher ->
        WebViewActivity.launch(this, String.format("https://www.teacher-portal.example/static/vue-parent?user=%s", teacher.id))
      }, { teacher ->
        clickSelectTime(teacher)
      }, {
        loadRefresh()
      })
  }

  /**
   * Each filter adapter keeps its own checkList of tapped labels, and filter reads those lists
   * when it runs.
   */
  private val itemAdapter: ItemAdapter by lazy { ItemAdapter() }
  private val mandarinLevelAdapter: TagItemAdapter by lazy { TagItemAdapter() }
  private val majorAdapter: TagItemAdapter by lazy { TagItemAdapter() }

  private var lessonModel: LessonModel? = null

  /**
   * teacherList holds the last successful server result in server order and is the source that
   * clearSort copies from. sortList is that copy reordered by the active sort, and filter walks
   * it.
   */
  private var teacherList = arrayListOf<AccountModel>()
  private var sortList = arrayListOf<AccountModel>()
  private val certificateFilter = arrayListOf<String>()
  private val mandarinLevelFilter = arrayListOf<String>()
  private val majorFilter = arrayListOf<String>()
  /**
   * After any switchSort call at most one of these flags is true, because clearSort resets all
   * three first. A true flag means ascending order and an icon turned 180 degrees.
   */
  private var starSort = false
  private var scopeSort = false
  private var courseSort = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_select_teacher)
    fullscreen(true)
    title_bar.padding(top = this.getStatusBarHeight())
    drawer.setFitsSystemWindows(true)
    drawer.setClipToPadding(false)
    // If neither the bundle nor the intent holds a lesson, lessonModel stays null, loadRefresh
    // returns at once, and the list stays empty.
    lessonModel = if (savedInstanceState != null) {
      savedInstanceState.getString(EXTRA_LESSON_MODEL)?.fromJson(LessonModel::class.java)
    } else {
      intent.getStringExtra(EXTRA_LESSON_MODEL)?.fromJson(LessonModel::class.java)
    }
    initView()
    initListener()
    loadRefresh()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // When there is no lesson this stores null, and onCreate's safe call then leaves lessonModel
    // null.
    val jsonLesson = lessonModel?.toJson()
    outState.putString(EXTRA_LESSON_MODEL, jsonLesson)
  }

  private fun initView() {
    // The title depends on whether the lesson already has an appointment: choosing a teacher
    // versus changing one.
    title_bar.setTitleText(if (lessonModel?.appointment == null) {
      "选择老师"
    } else {
      "更换老师"
    })
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = adapter

    recyclerView.setItemAnimator(null)

    initFilter()
  }

  /**
   * The three filter lists have scrolling turned off in both directions. The let calls only chain
   * the three setups, and the returned value is unused. These labels are also the exact strings
   * filter matches against, so renaming a label needs the same change in filter.
   */
  private fun initFilter() = recyclerView1.apply {
    layoutManager = object : LinearLayoutManager(this@SelectTeacherActivity) {
      override fun canScrollHorizontally(): Boolean = false
      override fun canScrollVertically(): Boolean = false
    }
    itemAdapter.setList(arrayListOf("播音员主持人上岗证", "教师资格证"))
    adapter = itemAdapter
  }.let {
    recyclerView2.apply {
      layoutManager = object : GridLayoutManager(this@SelectTeacherActivity, 2) {
        override fun canScrollHorizontally(): Boolean = false
        override fun canScrollVertically(): Boolean = false
      }
      mandarinLevelAdapter.setList(arrayListOf("普通话一级甲等", "普通话一级乙等", "普通话二级甲等"))
      adapter = mandarinLevelAdapter
    }
  }.let {
    recyclerView3.apply {
      layoutManager = object : GridLayoutManager(this@SelectTeacherActivity, 2) {
        override fun canScrollHorizontally(): Boolean = false
        override fun canScrollVertically(): Boolean = false
      }
      majorAdapter.setList(arrayListOf("播音主持", "汉语言文学专业", "表演专业", "幼教"))
      adapter = majorAdapter
    }
  }

  private fun initListener() {
    title_bar.setLeftClickListener { finish() }

    // Pull-to-refresh refetches the teachers, which also resets the sort to server order.
    refresh_layout.setOnRefreshListener { loadRefresh() }

    title_bar.setRightClickListener { clickOk() }

    btn_filter.setOnClickListener {
      drawer.openDrawer(Gravity.END)
    }

    // Toggles the mandarin-level section; the arrow points up (rotated 180 degrees) while the
    // section is open.
    btn_expand1.setOnClickListener {
      if (recyclerView2.visibility != View.VISIBLE) {
        recyclerView2.visibility = View.VISIBLE
        iv_expand1.rotation = 180f
      } else {
        recyclerView2.visibility = View.GONE
        iv_expand1.rotation = 0f
      }
    }

    btn_expand2.setOnClickListener {
      if (recyclerView3.visibility != View.VISIBLE) {
        recyclerView3.visibility = View.VISIBLE
        iv_expand2.rotation = 180f
      } else {
        recyclerView3.visibility = View.GONE
        iv_expand2.rotation = 0f
      }
    }

    // Clearing applies at once, so the list goes back to sortList with no filtering.
    btn_clear.setOnClickListener {
      clearFilter()
      drawer?.closeDrawer(Gravity.END)
    }

    // Tapping a tag only changes its adapter's checkList; the list changes only when filter runs
    // here or after a sort.
    btn_ok.setOnClickListener {
      filter()
      drawer?.closeDrawer(Gravity.END)
    }

    // Tapping the same button again flips its direction. Tapping a different button starts that
    // sort ascending, because clearSort has reset every flag to false.
    btn_star.setOnClickListener { switchSortStar(!starSort) }
    btn_score.setOnClickListener { switchSortScope(!scopeSort) }
    btn_course.setOnClickListener { switchSortCourse(!courseSort) }
  }

  /**
   * Restores sortList from teacherList, orders it by score level, then reapplies the filters.
   * Example: levels 3, 1, 2 give 1, 2, 3 when newSort is true and 3, 2, 1 when false. A missing
   * level on the second teacher counts as 0, and a missing score on the first teacher makes the
   * pair compare equal.
   */
  private fun switchSortStar(newSort: Boolean) {
    clearSort()
    if (newSort) {
      // clearSort has just set the icon's rotation to 0, so this animation ends at 180 degrees
      // over 300 ms.
      iv_icon_star.animate()
        .rotationBy(0f)
        .rotation(180f)
        .setDuration(300)
        .start()
      sortList.sortWith(Comparator { o1, o2 ->
        o1.teacherInfo?.score?.let { score -> score.level.compareTo(o2.teacherInfo?.score?.level ?: 0) } ?: 0
      })
    } else {
      iv_icon_star.animate()
        .rotationBy(180f)
        .rotation(0f)
        .setDuration(300)
        .start()
      sortList.sortWith(Comparator { o1, o2 ->
        o2.teacherInfo?.score?.let { score -> score.level.compareTo(o1.teacherInfo?.score?.level ?: 0) } ?: 0
      })
    }
    starSort = newSort
    filter()
  }

  /**
   * Same toggle pattern as switchSortStar, but ordering by the float score.evaluation; a missing
   * value on the second teacher counts as 0f.
   */
  private fun switchSortScope(newSort: Boolean) {
    clearSort()
    if (newSort) {
      iv_icon_score.animate()
        .rotationBy(0f)
        .rotation(180f)
        .setDuration(300)
        .start()
      sortList.sortWith(Comparator { o1, o2 ->
        o1.teacherInfo?.score?.let { score -> score.evaluation.compareTo(o2.teacherInfo?.score?.evaluation ?: 0f) } ?: 0
      })
    } else {
      iv_icon_score.animate()
        .rotationBy(180f)
        .rotation(0f)
        .setDuration(300)
        .start()
      sortList.sortWith(Comparator { o1, o2 ->
        o2.teacherInfo?.score?.let { score -> score.evaluation.compareTo(o1.teacherInfo?.score?.evaluation ?: 0f) } ?: 0
      })
    }
    scopeSort = newSort
    filter()
  }

  /**
   * Orders by finishedLessonCnt. Example: counts 5, 12, 0 become 0, 5, 12 when ascending and 12,
   * 5, 0 when descending.
   */
  private fun switchSortCourse(newSort: Boolean) {
    clearSort()
    if (newSort) {
      iv_icon_course.animate()
        .rotationBy(0f)
        .rotation(180f)
        .setDuration(300)
        .start()
      sortList.sortWith(Comparator { o1, o2 ->
        o1.finishedLessonCnt.compareTo(o2.finishedLessonCnt)
      })
    } else {
      iv_icon_course.animate()
        .rotationBy(180f)
        .rotation(0f)
        .setDuration(300)
        .start()
      sortList.sortWith(Comparator { o1, o2 ->
        o2.finishedLessonCnt.compareTo(o1.finishedLessonCnt)
      })
    }
    courseSort = newSort
    filter()
  }

  /**
   * Callers sort only after this runs, because it puts sortList back into server order and turns
   * every sort icon back to 0.
   */
  private fun clearSort() {
    starSort = false
    scopeSort = false
    courseSort = false
    iv_icon_star.rotation = 0f
    iv_icon_score.rotation = 0f
    iv_icon_course.rotation = 0f
    sortList.clear()
    sortList.addAll(teacherList)
  }

  /**
   * Empties both the filter copies and the adapters' check states so the drawer shows nothing
   * selected, then reruns filter so every teacher in sortList is shown.
   */
  private fun clearFilter() {
    certificateFilter.clear()
    mandarinLevelFilter.clear()
    majorFilter.clear()
    itemAdapter.checkList.clear()
    mandarinLevelAdapter.checkList.clear()
    majorAdapter.checkList.clear()
    itemAdapter.notifyDataSetChanged()
    mandarinLevelAdapter.notifyDataSetChanged()
    majorAdapter.notifyDataSetChanged()
    filter()
  }

  /**
   * Keeps the order of sortList. Returning from the forEach lambda skips only the current teacher.
   * Each checked certificate must be held, while for mandarin level and major any one checked
   * option is enough. Example: with 教师资格证 checked, a teacher whose broadcastlevel is 0 or null is
   * dropped.
   */
  private fun filter() {
    certificateFilter.clear()
    mandarinLevelFilter.clear()
    majorFilter.clear()
    certificateFilter.addAll(itemAdapter.checkList)
    mandarinLevelFilter.addAll(mandarinLevelAdapter.checkList)
    majorFilter.addAll(majorAdapter.checkList)

    val newList = arrayListOf<AccountModel>()
    sortList.forEach {
      // 播音员主持人上岗证
      if (certificateFilter.contains("播音员主持人上岗证") && it.teacherInfo?.verify?.broadcast.isNullOrEmpty()) {
        return@forEach
      }
      // 教师资格证
      if (certificateFilter.contains("教师资格证") && (it.teacherInfo?.verify?.broadcastlevel ?: 0) <= 0) {
        return@forEach
      }

      // 普通话一级甲等 - 1
      // 普通话一级乙等 - 2
      // 普通话二级甲等 - 3
      if (mandarinLevelAdapter.checkList.isNotEmpty()) {
        // Example: checking 普通话一级乙等 and 普通话二级甲等 yields [2, 3], so a teacher with mandarinlevel 1
        // or none is dropped.
        val list = mandarinLevelAdapter.checkList.let {
          val list = arrayListOf<Int>()
          it.forEach { s ->
            when (s) {
              "普通话一级甲等" -> list.add(1)
              "普通话一级乙等" -> list.add(2)
              "普通话二级甲等" -> list.add(3)
              else -> list
            }
          }
          list
        }
        if (list.isNotEmpty()) {
          if (!list.contains(it.teacherInfo?.verify?.mandarinlevel)) return@forEach
        }
      }

      // The major must equal teacherInfo.science exactly; when any major is checked, a teacher
      // with no science is dropped.
      if (majorAdapter.checkList.isNotEmpty() && !majorAdapter.checkList.contains(it.teacherInfo?.science)) {
        return@forEach
      }

      newList.add(it)
    }

    // When no teacher passes, the list shows a no-data row, a section row and then every teacher
    // in server order, so a choice can still be made.
    adapter.setList(newList)
    if (newList.isEmpty()) {
      adapter.addData(arrayListOf("VIEW_TYPE_NO_DATA_PLACEHOLDER", "VIEW_TYPE_SECTION_PLACEHOLDER"))
      adapter.addData(teacherList)
    }
  }

  /**
   * Loads the teachers for the lesson's course and switches to the main thread before touching
   * views. On success both lists are replaced, then clearSort and filter reset the sort and
   * reapply the checked tags. The list set from successList is replaced straight away by the one
   * filter builds.
   */
  private fun loadRefresh() {
    val lesson = lessonModel ?: return

    refresh_layout.isRefreshing = true
    ApiHelper.INSTANCE.getCourseTeachers(lifecycleScope, lesson.courseId) {
      withContext(Dispatchers.Main) {
        refresh_layout.isRefreshing = false
        if (it.isSuccess) {
          val successList = it.success
          teacherList.clear()
          sortList.clear()
          if (successList.isNullOrEmpty()) {
            adapter.setList(arrayListOf("VIEW_TYPE_NO_DATA_PLACEHOLDER"))
          } else {
            adapter.setList(successList)
            teacherList.addAll(successList)
            sortList.addAll(successList)
            clearSort()
            filter()
          }
        } else {
          // On failure, a list that already shows teachers is kept. The placeholder replaces only
          // an empty list or one showing no-data, so a failed pull-to-refresh after a good load
          // leaves the teachers visible.
          if (!adapter.data.contains("VIEW_TYPE_NO_DATA_PLACEHOLDER")
            && adapter.itemCount != 0) return@withContext
          // A network failure shows the error row; any other failure shows the no-data row.
          if (it.failure?.code == ApiError.BAD_NETWORK.code) {
            adapter.setList(arrayListOf("VIEW_TYPE_ERROR_PLACEHOLDER"))
          } else {
            adapter.setList(arrayListOf("VIEW_TYPE_NO_DATA_PLACEHOLDER"))
          }
        }
      }
    }
  }

  /**
   * Loads the teacher's account to get the timetable and the unteaching course ids; the loading
   * indicator stays up until the reply arrives.
   */
  private fun clickSelectTime(teacherResult: AccountModel) {
    showLoading()
    ApiHelper.INSTANCE.getAccount(lifecycleScope, teacherResult.id) { result ->
      withContext(Dispatchers.Main) {
        dismissLoading()
        val successTeacher = result.success?.teacherInfo
        if (!result.isSuccess || successTeacher == null) {
          toast("获取该老师排班时间失败，请重试")
          return@withContext
        }
        if (successTeacher.unteaching.contains(lessonModel?.courseId)) {
          // 老师已关闭此课程的教学
          toast("该老师已关闭此课程教学")
        } else {
          // Clearing the map first leaves at most one entry, which clickOk reads. The whole list
          // is redrawn because an earlier choice may sit on a different row.
          DateSelectDialog(teacherResult.id, successTeacher.timetable, DateSelectDialog.SelectType.ALL) {
            adapter.selectedTimeMap.clear()
            adapter.selectedTimeMap[teacherResult.id] = it
            adapter.notifyDataSetChanged()
          }.show(supportFragmentManager, "dialog_fragment")
        }
      }
    }
  }

  /**
   * Needs one stored choice. The teacher is found in teacherList by id, and if that id is not
   * there or the lesson is null, it returns without a message.
   */
  private fun clickOk() {
    val info = adapter.selectedTimeMap.entries.firstOrNull()
    if (info == null) {
      toast("请选择老师")
      return
    }
    val teacherId = info.key
    val startTime = info.value
    val lesson = lessonModel ?: return
    val teacher = teacherList.firstOrNull { it.id == teacherId } ?: return

    checkTime(lesson, teacher, startTime)
  }

  /**
   * Checks the start time against the lesson duration before booking. The loading indicator stays
   * up across both calls and is dismissed here on failure or in appointment's callback. An
   * APPOINTMENT error shows its description in a confirm dialog: confirming books anyway, and
   * cancelling does nothing.
   */
  private fun checkTime(lesson: LessonModel, teacher: AccountModel, startTime: Long) {
    showLoading()
    courseManager.checkTime(lifecycleScope, startTime, lesson.duration) { isSuccess, error ->
      if (isSuccess) {
        appointment(lesson, teacher, startTime)
      } else {
        dismissLoading()
        if (error != null && error.code == ApiError.APPOINTMENT.code) {
          CustomDialog(this)
            .setTitle("提示")
            .setMessage(error.localizedDescription)
            .setConfirmListener("确定") {
              showLoading()
              appointment(lesson, teacher, startTime)
            }.setCancelListener("取消")
            .show()
        } else {
          toast(error?.localizedDescription ?: "选择失败")
        }
      }
    }
  }

  /**
   * On success it closes the screen and shows a toast; on failure it shows the server message or a
   * fallback text.
   */
  private fun appointment(lesson: LessonModel, teacher: AccountModel, startTime: Long) {
    courseManager.appointment(lifecycleScope, lesson, teacher, startTime) { success, message ->
      dismissLoading()
      if (success) {
        finish()
        toast("预约老师成功")
      }
      else toast(message ?: "选择失败")
    }
  }

  /**
   * Tapping a row adds or removes its label in checkList and redraws only that row. A check icon
   * marks selected labels, and checkList keeps the labels in tap order.
   */
  private class ItemAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_teacher_filter) {
    val checkList = arrayListOf<String>()
    fun clearCheck() {
      checkList.clear()
      notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: String) {
      item?.let { s ->
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val ivIcon = holder.getView<ImageView>(R.id.iv_icon)
        tvName.text = s
        holder.itemView.setOnClickListener {
          if (checkList.contains(s)) checkList.remove(s) else checkList.add(s)
          notifyItemChanged(holder.layoutPosition)
        }
        if (checkList.contains(s)) {
          ivIcon.setImageResource(R.drawable.svg_single_ok)
        } else {
          ivIcon.setImageDrawable(null)
        }
      }
    }
  }

  /**
   * Uses the same toggle logic as ItemAdapter, but marks a selection with white text on the
   * selected background instead of an icon.
   */
  private class TagItemAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_teacher_filter_tag) {
    val checkList = arrayListOf<String>()
    fun clearCheck() {
      checkList.clear()
      notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: String) {
      item?.let { s ->
        val tvName = holder.getView<TextView>(R.id.tv_name)
        tvName.text = s
        holder.itemView.setOnClickListener {
          if (checkList.contains(s)) checkList.remove(s) else checkList.add(s)
          notifyItemChanged(holder.layoutPosition)
        }
        if (checkList.contains(s)) {
          tvName.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
          tvName.setBackgroundResource(R.drawable.shape_item_single_selected)
        } else {
          tvName.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorTitle))
          tvName.setBackgroundResource(R.drawable.shape_item_single_select)
        }
      }
    }
  }
}
