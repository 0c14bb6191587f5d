/*
 * Shows one teacher complaint: the lesson's course name, title, age tag, teacher, finish time, and
 * the complaint text. The model comes from a companion field that launch fills in, not from the
 * intent, so launch must run before onCreate reads it in initView. onDestroy clears the field,
 * except when the activity is only being recreated.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.velrito.witty.R
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.net.http.response.TeachComplaintModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyTextView

class ComplaintProgressActivity : BaseActivity() {

    companion object {
        private const val TAG = "ComplaintProgressActivity"

        // Handed over statically instead of through the intent; cleared in onDestroy
        private var teachComplaintModel: TeachComplaintModel? = null

        /**
         * The model is stored before startActivity, so it is already set when onCreate runs
         * initView.
         */
        fun launch(context: Context, complaintModel: TeachComplaintModel) {
            val intent = Intent(context, ComplaintProgressActivity::class.java)
            teachComplaintModel = complaintModel
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_progress)
        initView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // During a configuration change the recreated instance reads the field again in initView,
        // so clearing it here would leave that screen blank.
        if (!isChangingConfigurations) {
            teachComplaintModel = null
        }
    }

    private fun initView() {
        // With no model, or with a null lesson, these labels fall back to empty text, but
        // tv_subTitle and tv_tag are given null.
        findViewById<TextView>(R.id.tv_name).text = teachComplaintModel?.lesson?.courseName ?: ""
        findViewById<TextView>(R.id.tv_subTitle).text = teachComplaintModel?.lesson?.name
        findViewById<WittyTextView>(R.id.tv_tag).text = teachComplaintModel?.lesson?.category?.age?.name
        findViewById<TextView>(R.id.tv_teacher).text =
                "老师：${teachComplaintModel?.lesson?.appointment?.teacher?.teacherInfo?.name ?: ""}"
        findViewById<TextView>(R.id.tv_done_date).text =
                "完课时间：${teachComplaintModel?.lesson?.finishedTime?.toTime("yyyy.MM.dd HH:mm") ?: ""}"
        findViewById<TextView>(R.id.tv_content).text = teachComplaintModel?.content ?: ""
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
    }
}
