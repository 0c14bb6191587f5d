/*
 * Collects a complaint about either a moment or a lesson's teacher. Each of the two launchers puts
 * the target kind and its id in the intent, and onCreate reads them (or the saved state after
 * recreation) before filling a selectable list of complaint reasons for that kind. TypeAdapter
 * keeps the chosen reason codes and enables the confirm button while any are chosen. Submitting
 * sends the trimmed description and the chosen codes to the matching ApiHelper call, then finishes
 * on success or shows the failure text.
 */
package com.velrito.witty.view.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.maxLength
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.impl.SimpleTextWatcher
import com.velrito.witty.model.course.LessonComplaintType
import com.velrito.witty.model.moment.MomentComplaintType
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.complaintMoment
import com.velrito.witty.net.http.complaintTeach
import com.velrito.witty.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_complaint.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComplaintActivity : BaseActivity() {

    companion object {
        private const val EXTRA_COMPLAINT_TYPE = "extra_complaint_type"
        private const val EXTRA_MOMENT_ID = "extra_moment_id"
        private const val EXTRA_LESSON_ID = "extra_lesson_id"

        /**
         * Both launchers use the same type key, so the type extra decides which id extra
         * initParams later relies on.
         */
        fun launchForMoment(context: Context, momentId: String) {
            context.startActivity(Intent(context, ComplaintActivity::class.java).also {
                it.putExtra(EXTRA_COMPLAINT_TYPE, Type.COMPLAINT_MOMENT)
                it.putExtra(EXTRA_MOMENT_ID, momentId)
            })
        }

        fun launchForTeacher(context: Context, lessonId: String) {
            context.startActivity(Intent(context, ComplaintActivity::class.java).also {
                it.putExtra(EXTRA_COMPLAINT_TYPE, Type.COMPLAINT_TEACHER)
                it.putExtra(EXTRA_LESSON_ID, lessonId)
            })
        }
    }

    enum class Type {
        COMPLAINT_MOMENT,
        COMPLAINT_TEACHER
    }

    /**
     * Stays COMPLAINT_MOMENT whenever the intent or saved value is missing or is not a Type.
     */
    private var type: Type = Type.COMPLAINT_MOMENT

    private var momentId: String? = null
    private var lessonId: String? = null

    /**
     * Lazy, so the adapter is first built when initView reads it; as an inner class it reads type
     * to pick each row's label.
     */
    private val adapter by lazy { TypeAdapter() }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)

        // initParams must run before initView, because initView and the adapter's convert both
        // branch on type.
        initParams(savedInstanceState)
        initView()
        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving under the same keys as the intent lets initParams read either source the same way
        // after the activity is recreated.
        outState.putSerializable(EXTRA_COMPLAINT_TYPE, type)
        outState.putString(EXTRA_MOMENT_ID, momentId)
        outState.putString(EXTRA_LESSON_ID, lessonId)
    }

    private fun initParams(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // The safe cast makes a missing or foreign value fall back to COMPLAINT_MOMENT instead
            // of throwing.
            this.type = savedInstanceState.getSerializable(EXTRA_COMPLAINT_TYPE) as? Type
                ?: Type.COMPLAINT_MOMENT
            this.momentId = savedInstanceState.getString(EXTRA_MOMENT_ID)
            this.lessonId = savedInstanceState.getString(EXTRA_LESSON_ID)
        } else {
            this.type = intent?.getSerializableExtra(EXTRA_COMPLAINT_TYPE) as? Type
                ?: Type.COMPLAINT_MOMENT
            this.momentId = intent.getStringExtra(EXTRA_MOMENT_ID)
            this.lessonId = intent.getStringExtra(EXTRA_LESSON_ID)
        }
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // With no item animator, the full notifyDataSetChanged in onSelect redraws rows without
        // animating each one on every tap.
        recyclerView.itemAnimator = null

        when (type) {
            Type.COMPLAINT_MOMENT -> {
                adapter.setList(MomentComplaintType.enums())
            }
            Type.COMPLAINT_TEACHER -> {
                adapter.setList(LessonComplaintType.enums())
            }
        }

        btn_ok.setOnClickListener {
            submit()
        }
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }

        edit.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Shows the typed length against the field's limit, so 12 characters with a limit
                // of 200 read "12/200".
                tv_count.text = "${edit.text.length}/${edit.maxLength()}"
            }
        })
    }

    private fun submit() {
        val desc = edit.text.toString().trim()
        val selectList = adapter.selectList
        // The description may be empty; only at least one selected reason is required.
        if (selectList.isEmpty()) {
            toast("请选择投诉类型")
            return
        }
        when (type) {
            Type.COMPLAINT_MOMENT -> {
                // Without an id the method returns before loading is shown, so nothing is sent and
                // no message appears.
                val id = momentId ?: return
                showLoading()
                ApiHelper.INSTANCE.complaintMoment(lifecycleScope, id, desc, selectList) {
                    // The callback is a suspend block, and withContext moves the UI work
                    // (dismissing loading, toasts, finish) onto the main thread.
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                        if (it.isSuccess) {
                            toast("提交成功")
                            finish()
                        } else {
                            toast(it.failure?.localizedDescription ?: "投诉失败")
                        }
                    }
                }
            }
            Type.COMPLAINT_TEACHER -> {
                val id = lessonId ?: return
                showLoading()
                ApiHelper.INSTANCE.complaintTeach(lifecycleScope, id, desc, selectList) {
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                        if (it.isSuccess) {
                            toast("提交成功")
                            finish()
                        } else {
                            toast(it.failure?.localizedDescription ?: "投诉失败")
                        }
                    }
                }
            }
        }
    }

    inner class TypeAdapter :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_report_type) {

        /**
         * Holds the chosen reason codes in tap order; a code appears at most once because onSelect
         * removes an existing code instead of adding it again.
         */
        val selectList = arrayListOf<Int>()

        override fun convert(holder: BaseViewHolder, item: Int) {
            val ivRadio = holder.getView<ImageView>(R.id.iv_radio)
            val tvDesc = holder.getView<TextView>(R.id.tv_desc)
            tvDesc.text = when (type) {
                Type.COMPLAINT_MOMENT -> MomentComplaintType.desc(item)
                Type.COMPLAINT_TEACHER -> LessonComplaintType.desc(item)
            }
            // The radio state is recomputed from selectList on every bind, so a recycled row does
            // not keep an earlier selection.
            ivRadio.isSelected = selectList.contains(item)

            ivRadio.setOnClickListener { onSelect(item) }
            tvDesc.setOnClickListener { onSelect(item) }
        }

        /**
         * Multi-select toggle: tapping a chosen code removes it and tapping any other code adds
         * it; the confirm button is enabled only while at least one code is chosen.
         */
        fun onSelect(item: Int) {
            if (data.size == 1) return // nothing to toggle when there is only one type
            if (selectList.contains(item)) {
                selectList.remove(item)
            } else {
                selectList.add(item)
            }
            btn_ok.isEnabled = selectList.size > 0
            notifyDataSetChanged()
        }
    }
}
