/*
 * Shows a screen where the user rates the teacher of a finished lesson and writes a text comment,
 * either as a first evaluation or as a change to an existing one. launch puts the mode and the
 * lesson, as JSON, into the Intent, and onCreate reads them back, preferring saved state after
 * recreation, before filling the labels and wiring the listeners. Scores come either from a single
 * total rating bar or, while the expandable section is open, from four sub-rating bars whose mean
 * drives the total bar and the score label. commit builds a ScoreModel from whichever set is
 * active and sends it through courseManager, closing the screen on success.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.toastBehavior
import com.velrito.witty.common.impl.SimpleTextWatcher
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.http.request.ScoreModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.ExpandableLayout
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyRatingBar
import com.velrito.witty.widget.WittyTextView

class CommentTeacherActivity: BaseActivity() {

    /**
     * Also the fallback whenever the stored or passed mode is missing or not a Type.
     */
    private var type = Type.COMMENT_TEACHER
    /**
     * Stays null when no lesson JSON was supplied; the labels then show empty or default text and
     * commit does nothing.
     */
    private var lessonModel: LessonModel? = null

    enum class Type {
        COMMENT_TEACHER,
        COMMENT_TEACHER_CHANGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_teacher)
        initParams(savedInstanceState)
        initView()
        initListener()
    }

    /**
     * Saves the mode and the lesson as JSON so initParams can rebuild both after recreation
     * without the Intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
        outState.putString(EXTRA_LESSON_MODEL,
                if (null != lessonModel) lessonModel?.toJson() else null)
    }

    /**
     * Saved state wins over the Intent, so values restored after recreation are the ones used.
     */
    private fun initParams(savedInstanceState: Bundle?) {
        if (null != savedInstanceState) {
            type = savedInstanceState.getSerializable(EXTRA_TYPE)as? Type ?: Type.COMMENT_TEACHER
            lessonModel = savedInstanceState.getString(EXTRA_LESSON_MODEL)?.fromJson()
        } else {
            type = intent?.getSerializableExtra(EXTRA_TYPE) as? Type ?: Type.COMMENT_TEACHER
            lessonModel = intent.getStringExtra(EXTRA_LESSON_MODEL)?.fromJson()
        }
    }

    private fun initView() {
        findViewById<TitleBar>(R.id.title_bar).setTitleText(
                if (type == Type.COMMENT_TEACHER) "评价老师" else "更改评价"
        )
        findViewById<TextView>(R.id.tv_name).text = lessonModel?.courseName
        findViewById<TextView>(R.id.tv_sub_title).text = lessonModel?.name
        val tag = lessonModel?.category?.age?.name
        findViewById<WittyTextView>(R.id.tv_tag).text = tag
        // The tag chip is hidden when the lesson has no age category name or it is empty.
        findViewById<WittyTextView>(R.id.tv_tag).visibility =
                if (tag.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv_teacher).text = "授课老师：${
            lessonModel?.appointment?.teacher?.teacherInfo?.name ?: "未知"
        }"
        // Duration is divided by 60000 with integer division, so 2,700,000 gives 45 and 89,999
        // gives 1; a missing duration gives 0.
        findViewById<TextView>(R.id.tv_duration).text = "课程时长：${
            ((lessonModel?.duration ?: 0L) / 60000).toInt()
        }分钟"
        // When runningTime is null the template inserts the text "null" after the label; the end
        // time below behaves the same way.
        findViewById<TextView>(R.id.tv_start_time).text = "开始时间：${
            lessonModel?.runningTime?.toTime("yyyy.MM.dd HH:mm")
        }"
        findViewById<TextView>(R.id.tv_end_time).text = "结束时间：${
            lessonModel?.finishedTime?.toTime("yyyy.MM.dd HH:mm")
        }"

        // In change mode the detailed section opens with the four stored sub-scores, 0 where
        // missing, and the total bar is locked so only the sub-scores set the total.
        if (type == Type.COMMENT_TEACHER_CHANGE) {
            findViewById<ExpandableLayout>(R.id.layout_more).expand()
            val evaluation = lessonModel?.evaluation
            findViewById<WittyRatingBar>(R.id.wrb_score_more_1).setRatingNum(evaluation?.score1 ?: 0)
            findViewById<WittyRatingBar>(R.id.wrb_score_more_2).setRatingNum(evaluation?.score2 ?: 0)
            findViewById<WittyRatingBar>(R.id.wrb_score_more_3).setRatingNum(evaluation?.score3 ?: 0)
            findViewById<WittyRatingBar>(R.id.wrb_score_more_4).setRatingNum(evaluation?.score4 ?: 0)
            // Must run after the four sub-scores are loaded so the label and the total bar reflect
            // the stored values.
            onMoreRatingChange()
            // setChangeable(false) stops the user from dragging the total bar, while
            // onMoreRatingChange can still set it in code.
            findViewById<WittyRatingBar>(R.id.wrb_score_total).setChangeable(false)
            findViewById<EditText>(R.id.et_content).setText(evaluation?.content)
            findViewById<EditText>(R.id.et_content).setSelection(findViewById<EditText>(R.id.et_content).length())
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_more).setOnClickListener {
            expandOrShrink()
        }
        findViewById<ImageView>(R.id.iv_arrow).setOnClickListener {
            expandOrShrink()
        }

        // Commit is enabled only while the trimmed text is non-empty, so whitespace alone keeps it
        // disabled.
        findViewById<EditText>(R.id.et_content)
                .addTextChangedListener(object : SimpleTextWatcher() {
                    override fun afterTextChanged(s: Editable?) {
                        findViewById<WittyButton>(R.id.btn_commit).isEnabled = s.toString()
                                .trim().isNotEmpty()
                    }
                })

        findViewById<WittyButton>(R.id.btn_commit).setOnClickListener {
            commit()
        }

        // While the section is collapsed the total bar owns the label; once expanded, the label is
        // written by onMoreRatingChange instead.
        findViewById<WittyRatingBar>(R.id.wrb_score_total).onRatingChange = { rating ->
            if (!findViewById<ExpandableLayout>(R.id.layout_more).isExpanded) {
                findViewById<TextView>(R.id.tv_score).text = "%.1f".format(rating.toFloat())
            }
        }

        findViewById<WittyRatingBar>(R.id.wrb_score_more_1).onRatingChange = {
            onMoreRatingChange()
        }
        findViewById<WittyRatingBar>(R.id.wrb_score_more_2).onRatingChange = {
            onMoreRatingChange()
        }
        findViewById<WittyRatingBar>(R.id.wrb_score_more_3).onRatingChange = {
            onMoreRatingChange()
        }
        findViewById<WittyRatingBar>(R.id.wrb_score_more_4).onRatingChange = {
            onMoreRatingChange()
        }
    }

    /**
     * Averages the four sub-ratings: 5,4,4,3 gives 4.0 and the total bar 4; 5,5,4,4 gives label
     * 4.5 but the total bar 4, because toInt truncates.
     */
    private fun onMoreRatingChange() {
        val rating1 = findViewById<WittyRatingBar>(R.id.wrb_score_more_1).rating
        val rating2 = findViewById<WittyRatingBar>(R.id.wrb_score_more_2).rating
        val rating3 = findViewById<WittyRatingBar>(R.id.wrb_score_more_3).rating
        val rating4 = findViewById<WittyRatingBar>(R.id.wrb_score_more_4).rating
        val rating = (rating1 + rating2 + rating3 + rating4) / 4f
        findViewById<TextView>(R.id.tv_score).text = "%.1f".format(rating)
        findViewById<WittyRatingBar>(R.id.wrb_score_total).setRatingNum(rating.toInt())
    }

    /**
     * Both branches read the state before the toggle at the end. Collapsing unlocks the total bar
     * and shows its own rating; expanding locks it and shows the sub-score mean.
     */
    private fun expandOrShrink() {
        if (findViewById<ExpandableLayout>(R.id.layout_more).isExpanded) {
            findViewById<ImageView>(R.id.iv_arrow).animate()
                    .rotation(-90f).setDuration(300)
            findViewById<WittyRatingBar>(R.id.wrb_score_total).setChangeable(true)
            findViewById<TextView>(R.id.tv_score).text = "%.1f".format(
                    findViewById<WittyRatingBar>(R.id.wrb_score_total).rating.toFloat())
        } else {
            findViewById<ImageView>(R.id.iv_arrow).animate()
                    .rotation(90f).setDuration(300)
            findViewById<WittyRatingBar>(R.id.wrb_score_total).setChangeable(false)
            onMoreRatingChange()
        }
        // Toggling last keeps the isExpanded checks above on the state the user is leaving.
        findViewById<ExpandableLayout>(R.id.layout_more).toggle()
    }

    /**
     * Returns silently without a lesson or with a blank comment, so no request is sent.
     */
    private fun commit() {
        if (null == lessonModel)
            return
        val comment = findViewById<EditText>(R.id.et_content).text.toString().trim()
        if (comment.isEmpty())
            return

        // The expanded section decides the score shape: four sub-scores when open, one total score
        // when collapsed.
        val score = if (findViewById<ExpandableLayout>(R.id.layout_more).isExpanded)
            ScoreModel(
                    findViewById<WittyRatingBar>(R.id.wrb_score_more_1).rating,
                    findViewById<WittyRatingBar>(R.id.wrb_score_more_2).rating,
                    findViewById<WittyRatingBar>(R.id.wrb_score_more_3).rating,
                    findViewById<WittyRatingBar>(R.id.wrb_score_more_4).rating)
        else
            ScoreModel(findViewById<WittyRatingBar>(R.id.wrb_score_total).rating)

        lessonModel?.let {
            // The loading indicator is dismissed inside each callback whatever the result; on
            // failure the screen stays open and shows the returned message or a default text.
            showLoading()
            if (type == Type.COMMENT_TEACHER_CHANGE) {
                courseManager.updateEvaluate(lifecycleScope, it, score, comment) { result, msg ->
                    dismissLoading()
                    if (result) {
                        toast("更改成功")
                        finish()
                    } else {
                        toast(msg ?: "更改失败")
                    }
                }
            } else {
                courseManager.evaluate(lifecycleScope, it, score, comment) { result, reward, msg ->
                    dismissLoading()
                    if (result) {
                        // The coin toast appears only with a non-null reward of more than zero
                        // coins; otherwise a plain success toast is shown.
                        if (null != reward && reward.coin > 0)
                            toastBehavior("评价成功\n获得${reward.coin}个喵饼")
                        else
                            toast("评价成功")
                        finish()
                    } else {
                        toast(msg ?: "评价失败")
                    }
                }
            }
        }
    }

    companion object {

        private const val TAG = "CommentTeacherActivity"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_LESSON_MODEL = "extra_lesson_model"

        /**
         * change defaults to false, which opens the first-evaluation mode; the lesson travels as a
         * JSON string that initParams decodes with fromJson.
         */
        fun launch(context: Context, lessonModel: LessonModel, change: Boolean = false) {
            context.startActivity(Intent(context, CommentTeacherActivity::class.java).apply {
                putExtra(EXTRA_TYPE, if (change) Type.COMMENT_TEACHER_CHANGE else Type.COMMENT_TEACHER)
                putExtra(EXTRA_LESSON_MODEL, lessonModel.toJson())
            })
        }
    }
}
