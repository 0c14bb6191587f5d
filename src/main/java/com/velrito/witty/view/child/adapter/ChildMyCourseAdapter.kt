/*
 * Builds the detailed card for one finished lesson: names, date, class length, reward counts with
 * capped icon rows, and the child's work and teacher's comment taken from the lesson's work
 * contents. Supports paged loading through LoadMoreModule. Every bind sets the placeholders, click
 * listeners and images again, since rows are reused for other lessons.
 */
package com.velrito.witty.view.child.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.view.child.HorizontalIconList
import com.velrito.witty.view.child.click
import com.velrito.witty.view.common.PreviewMediaActivity
import com.velrito.witty.widget.FontTextView

class ChildMyCourseAdapter : BaseQuickAdapter<LessonModel, BaseViewHolder>(R.layout.item_child_my_course),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: LessonModel) {
        val tvCourseName = holder.getView<FontTextView>(R.id.tv_course_name)
        val tvTeacherName = holder.getView<FontTextView>(R.id.tv_teacher_name)
        val tvLessonName = holder.getView<FontTextView>(R.id.tv_lesson_name)
        val tvChildName = holder.getView<FontTextView>(R.id.tv_child_name)
        val tvDate = holder.getView<FontTextView>(R.id.tv_date)
        val tvTime = holder.getView<FontTextView>(R.id.tv_time)
        val tvFish = holder.getView<FontTextView>(R.id.tv_fish)
        val tvMedal = holder.getView<FontTextView>(R.id.tv_medal)
        val ivChildWork = holder.getView<ShapeableImageView>(R.id.iv_child_work)
        val ivTeacherComment = holder.getView<ShapeableImageView>(R.id.iv_teacher_comment)
        val myIconListMedal = holder.getView<HorizontalIconList>(R.id.my_icon_list_medal)
        val myIconListFish = holder.getView<HorizontalIconList>(R.id.my_icon_list_fish)
        val tvStage = holder.getView<TextView>(R.id.tv_stage)
        val layoutChildWaitUpload = holder.getView<View>(R.id.layout_child_wait_upload)
        val layoutTeacherWaitUpload = holder.getView<View>(R.id.layout_teacher_wait_upload)

        tvCourseName.text = item.courseName

        // Teacher and child names fall back to an empty string so a reused row never keeps the
        // previous lesson's name.
        tvTeacherName.text = item.appointment?.teacher?.teacherInfo?.name ?: ""
        tvLessonName.text = item.name
        tvChildName.text = item.receiver.child.childInfo?.name ?: ""

        val time = item.createdTime.toTime("yyyy.MM.dd")
        tvDate.text = time

        // Class length is finish minus start in milliseconds; e.g. 5,400,000 ms gives 5,400,000 /
        // 1000 / 60 = 90 minutes.
        val ms = item.finishedTime - item.runningTime
        val minutes = ms / 1000 / 60
        val classTime = "上课时长：${minutes}分钟"
        tvTime.text = classTime

        tvStage.text = item.category.age.name

        // With no reward, both the fish count and the medal count read 0.
        val coinCount = item.reward?.feed ?: 0
        val medalCount = item.reward?.medals?.size ?: 0
        val medals = item.reward?.medals
        tvFish.text = "${coinCount}条小鱼干"
        tvMedal.text = "${medalCount}枚小勋章"

        //奖章最多显示5个
        val medalImages = medals?.take(5)?.map { it.target?.img ?: "" }
        myIconListMedal.setIconUrlList(medalImages)

        // Fish icons are capped at five: 12 fish gives 5 icons, 3 fish gives 3.
        val fishCount = 5.coerceAtMost(coinCount)
        val fishRes = Array(fishCount) { R.drawable.ic_child_fish }.toList()
        myIconListFish.setIconIdList(fishRes)

        val contents = item.work?.contents
        var imgChild: String? = null
        var videoChild: String? = null
        var imgTeacher: String? = null
        var videoTeacher: String? = null
        // No contents shows both "waiting for upload" layouts and drops listeners left over from
        // the lesson this row showed before.
        if (contents.isNullOrEmpty()) {
            layoutChildWaitUpload.visible()
            layoutTeacherWaitUpload.visible()
            ivChildWork.setOnClickListener(null)
            ivTeacherComment.setOnClickListener(null)
        } else {
            // Only the first two entries are used: index 0 is the child's work and index 1 the
            // teacher's comment; any further entries are ignored.
            for (i in 0 until contents.size) {
                if (i == 0) {
                    imgChild = contents[i].image
                    videoChild = contents[i].video
                } else if (i == 1) {
                    imgTeacher = contents[i].image
                    videoTeacher = contents[i].video
                }
            }
            layoutChildWaitUpload.gone()
            layoutTeacherWaitUpload.gone()

            // A tap opens the video preview only when that entry has a video; the view's context
            // must be an Activity for the cast to hold.
            ivChildWork.click {
                if (!videoChild.isNullOrEmpty()) {
                    PreviewMediaActivity.launchForVideo(ivChildWork.context as Activity, videoChild)
                }
            }
            ivTeacherComment.click {
                if (!videoTeacher.isNullOrEmpty()) {
                    PreviewMediaActivity.launchForVideo(ivTeacherComment.context as Activity, videoTeacher)
                }
            }
        }

        // Images load after both branches, so a row with no matching entry passes null here
        // instead of keeping the prior image.
        ivTeacherComment.loadImage(imgTeacher)
        ivChildWork.loadImage(imgChild)
    }
}
