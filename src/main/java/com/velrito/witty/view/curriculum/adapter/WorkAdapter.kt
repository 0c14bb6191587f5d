/*
 * Binds each WorkModel of a load-more list to an item_course_work row. convert first looks up the
 * row's views into adapter-wide fields, then bind fills them from the item. The fields therefore
 * hold only the row currently being bound, so bind must always run right after initView for the
 * same holder. The avatar comes from familyManager's current child, not from the item. The flag
 * set through setManager decides, for every row bound afterwards, whether the publish button
 * shows.
 */
package com.velrito.witty.view.curriculum.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.loadChildAvatar
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.widget.WarpLinearLayout
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyTextView

class WorkAdapter : BaseQuickAdapter<WorkModel, BaseViewHolder>(R.layout.item_course_work),
    LoadMoreModule {
    /**
     * Each convert call overwrites these views with the views of the row being bound; they never
     * keep a reference to a particular row.
     */
    private lateinit var tvGetFishCount: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvTeacher: TextView
    private lateinit var tvTag: WittyTextView
    private lateinit var avatar: ShapeableImageView
    private lateinit var ivChildWork: ShapeableImageView
    private lateinit var medalLayout: WarpLinearLayout
    private lateinit var tvTeacherWork: ImageView
    /**
     * This flag is read only in bind, and setManager triggers no rebind, so rows already on screen
     * keep their old button state until they are bound again.
     */
    private var isManager: Boolean = false

    fun setManager(manager: Boolean) {
        isManager = manager
    }
    private lateinit var btnPublish: WittyButton

    override fun convert(holder: BaseViewHolder, item: WorkModel) {
        // The order matters: bind reads the fields that initView has just pointed at this holder's
        // views.
        initView(holder)
        bind(item)
    }

    private fun initView(holder: BaseViewHolder) {
        avatar = holder.getView(R.id.iv_avatar)
        tvTitle = holder.getView(R.id.tv_title)
        tvSubTitle = holder.getView(R.id.tv_sub_title)
        tvTag = holder.getView(R.id.tv_tag)
        tvTeacher = holder.getView(R.id.tv_teacher)
        tvGetFishCount = holder.getView(R.id.tv_get_fish_count)
        ivChildWork = holder.getView(R.id.iv_child_work)
        tvTeacherWork = holder.getView(R.id.tv_teacher_work)
        medalLayout = holder.getView(R.id.medal_layout)
        btnPublish = holder.getView(R.id.btn_publish_work)
    }

    private fun bind(workModel: WorkModel) {
        // Every row shows the same current child's avatar; gender falls back to 0 when there is no
        // current child.
        avatar.loadChildAvatar(
            familyManager.currentChildInfo?.avatar,
            familyManager.currentChildInfo?.gender ?: 0
        )
        tvTitle.text = workModel.lesson.courseName
        tvSubTitle.text = workModel.lesson.lessonName
        tvTeacher.text = "授课老师：${workModel.teacherName}"
        // A null reward shows a count of 0.
        tvGetFishCount.text = "获得小鱼干：${(workModel.reward?.feed ?: 0)}个"
        if (workModel.lesson.stage.isNotEmpty()) {
            tvTag.text = workModel.lesson.stage
            tvTag.visibility = View.VISIBLE
        } else {
            tvTag.visibility = View.GONE
        }
        // The first content's image goes to the child view and the second to the teacher view.
        // With three contents, indices 0 and 1 are used and index 2 is ignored. An empty list
        // leaves both URLs null for loadImage.
        var childUrl: String? = null
        var teacherUrl: String? = null
        workModel.contents.apply {
            if (this.isNotEmpty()) {
                forEachIndexed { index, course ->
                    when (index) {
                        0 -> {
                            childUrl = course.image
                        }

                        1 -> {
                            teacherUrl = course.image
                        }
                    }
                }
            }
        }
        ivChildWork.loadImage(childUrl)
        tvTeacherWork.loadImage(teacherUrl)
        // Rows are recycled, so old medal views are cleared first; otherwise medals from earlier
        // items would pile up.
        medalLayout.removeAllViews()
        workModel.reward?.medals
            ?.map {
                // A medal with no target image still becomes an ImageView, loaded with an empty
                // string.
                it.target?.img ?: ""
            }?.let {
                if (it.isNotEmpty()) {
                    // At most eight medals are shown, each in a 24dp square view.
                    it.take(8).forEach { s ->
                        val iv = ImageView(context)
                        iv.loadImage(s)
                        medalLayout.addView(
                            iv,
                            context.dip(24),
                            context.dip(24)
                        )
                    }
                }
            }
        btnPublish.visibility = if (isManager) View.VISIBLE else View.GONE
    }
}
