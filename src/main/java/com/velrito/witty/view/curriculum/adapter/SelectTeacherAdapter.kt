/*
 * Shows a list of teachers to choose from, mixed with section, error and empty-state rows, in one
 * RecyclerView adapter. The data list holds Any: AccountModel entries become teacher cards, the
 * error and no-data placeholder strings become those rows, and anything else becomes a section
 * row. Teacher cards report taps through the optional callbacks, and each card shows either a
 * "select time" button or the time chosen for that teacher. Chosen times live in selectedTimeMap,
 * keyed by teacher id. The delete icon is the only place in this class that changes the map, and
 * it rebinds the card at once.
 */
package com.velrito.witty.view.curriculum.adapter

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.setColorSpan
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.widget.WarpLinearLayout
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyRatingBar
import com.velrito.witty.widget.WittyTextView

class SelectTeacherAdapter(
    private val clickItem: ((item: AccountModel) -> Unit)? = null,
    private val clickSelectTime: ((item: AccountModel) -> Unit)? = null,
    private val clickEmptyRefresh: (() -> Unit)? = null,
) : BaseDelegateMultiAdapter<Any, BaseViewHolder>() {

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<Any>() {
            override fun getItemType(data: List<Any>, position: Int): Int {
                // Placeholders are matched by string equality. Any other value falls through to
                // the section type, including VIEW_TYPE_SECTION_PLACEHOLDER.
                return when (data[position]) {
                    is AccountModel -> VIEW_TYPE_TEACHER
                    VIEW_TYPE_ERROR_PLACEHOLDER -> VIEW_TYPE_ERROR
                    VIEW_TYPE_NO_DATA_PLACEHOLDER -> VIEW_TYPE_NO_DATA
                    else -> VIEW_TYPE_SECTION
                }
            }
        })
        // Each type returned above needs a layout registered here; a type with no layout here
        // would have nothing to inflate.
        getMultiTypeDelegate()
            ?.addItemType(VIEW_TYPE_ERROR, R.layout.item_course_teacher_select_error)
            ?.addItemType(VIEW_TYPE_NO_DATA, R.layout.item_course_teacher_select_no_data)
            ?.addItemType(VIEW_TYPE_SECTION, R.layout.item_course_teacher_select_section)
            ?.addItemType(VIEW_TYPE_TEACHER, R.layout.item_course_teacher_select)
    }


    // Teacher id -> selected lesson time
    val selectedTimeMap = hashMapOf<String,Long>()

    /**
     * Only teacher and error rows need binding. No-data and section rows show their layouts
     * unchanged.
     */
    override fun convert(holder: BaseViewHolder, item: Any) {
        if (holder.itemViewType == VIEW_TYPE_TEACHER) {
            bindTeacher(holder, item as AccountModel)

        } else if (holder.itemViewType == VIEW_TYPE_ERROR) {
            holder.getView<WittyButton>(R.id.btn_refresh).setOnClickListener {
                clickEmptyRefresh?.invoke()
            }

        }
    }

    /**
     * Every view state is set on both branches because holders are recycled. A card left in the
     * master or time-chosen state must not leak into the next teacher shown in it.
     */
    private fun bindTeacher(holder: BaseViewHolder, item: AccountModel) {
        val itemView = holder.getView<LinearLayout>(R.id.itemView)
        val iv_avatar = holder.getView<ShapeableImageView>(R.id.iv_avatar)
        val tv_name = holder.getView<TextView>(R.id.tv_name)
        val ratingBar = holder.getView<WittyRatingBar>(R.id.ratingBar)
        val tv_master = holder.getView<WittyTextView>(R.id.tv_master)
        val tv_desc = holder.getView<TextView>(R.id.tv_desc)
        val tags_layout = holder.getView<WarpLinearLayout>(R.id.tags_layout)
        val layout_time = holder.getView<LinearLayout>(R.id.layout_time)
        val iv_del_time = holder.getView<ImageView>(R.id.iv_del_time)
        val tv_time = holder.getView<TextView>(R.id.tv_time)
        val tv_evaluation = holder.getView<TextView>(R.id.tv_evaluation)
        val tv_had_lesson = holder.getView<TextView>(R.id.tv_had_lesson)
        val btn_select_time = holder.getView<WittyButton>(R.id.btn_select_time)
        // Used to colour the numbers in the evaluation and finished-lesson lines.
        val themeColor = ContextCompat.getColor(context, R.color.colorTheme)
        itemView.setOnClickListener {
            clickItem?.invoke(item)
        }
        btn_select_time.setOnClickListener {
            clickSelectTime?.invoke(item)
        }
        tv_time.setOnClickListener {
            clickSelectTime?.invoke(item)
        }
        iv_del_time.setOnClickListener {
            // Removing the id makes the rebind below take the else branch, so the select-time
            // button comes back.
            selectedTimeMap.remove(item.id)
            notifyItemChanged(holder.layoutPosition)
        }
        val teacherInfo = item.teacherInfo
        iv_avatar.loadImageForAvatar(teacherInfo?.avatar, isCircle = false)
        tv_name.text = teacherInfo?.name

        // Master teachers show the master label and hide both the star rating and the tags. Other
        // teachers, and a missing teacherInfo, show the rating and tags.
        if (teacherInfo?.master == true) {
            ratingBar.gone()
            tv_master.visible()
            tags_layout.gone()
        } else {
            ratingBar.visible()
            tv_master.gone()
            tags_layout.visible()

            // With no score the rating falls back to 0.
            ratingBar.setRatingNum(teacherInfo?.score?.level ?: 0)
            // The tag container is cleared first, or a recycled holder would keep the previous
            // teacher's tags next to the new ones.
            tags_layout.removeAllViews()
            teacherInfo?.labels?.forEach {
                val tagsView = LayoutInflater.from(context).inflate(R.layout.item_teacher_tag, null)
                tagsView.findViewById<WittyTextView>(R.id.tv_title)?.text = it
                tags_layout.addView(tagsView)
            }

        }
        tv_desc.text = teacherInfo?.introduce

        // Text is cleared and then appended so the label stays plain and only the number that
        // follows carries the theme-colour span. With no score the number shown is 0.
        tv_evaluation.text = ""
        tv_evaluation.append("口碑分：")
        tv_evaluation.append(SpannableString((teacherInfo?.score?.evaluation ?: 0).toString()).apply { setColorSpan(themeColor) })

        tv_had_lesson.text = ""
        tv_had_lesson.append("已上课时：")
        tv_had_lesson.append(SpannableString((item.finishedLessonCnt).toString()).apply { setColorSpan(themeColor) })


        // A time row appears only when the teacher's id is a key in the map. The stored Long is
        // formatted with the pattern yyyy.MM.dd HH:mm, and the button is hidden while it shows.
        if (selectedTimeMap.containsKey(item.id)) {
            tv_time.text = "选择时间：${selectedTimeMap[item.id]?.toTime("yyyy.MM.dd HH:mm") ?: 0}"
            btn_select_time.visibility = View.GONE
            layout_time.visibility = View.VISIBLE
        } else {
            btn_select_time.visibility = View.VISIBLE
            layout_time.visibility = View.GONE

        }
    }

    companion object {
        private const val VIEW_TYPE_ERROR = 1
        private const val VIEW_TYPE_NO_DATA = 2
        private const val VIEW_TYPE_SECTION = 3
        private const val VIEW_TYPE_TEACHER = 4
        /**
         * These public strings are put in the data list to request the matching row types.
         */
        const val VIEW_TYPE_ERROR_PLACEHOLDER = "VIEW_TYPE_ERROR_PLACEHOLDER"
        const val VIEW_TYPE_NO_DATA_PLACEHOLDER = "VIEW_TYPE_NO_DATA_PLACEHOLDER"
        const val VIEW_TYPE_SECTION_PLACEHOLDER = "VIEW_TYPE_SECTION_PLACEHOLDER"
    }

}
