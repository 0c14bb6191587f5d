/*
 * Shows one notice's content in a rich text view. launch serializes the model to JSON in an intent
 * extra. onCreate parses it back, trying a saved-state string under the same key first, and the
 * title bar's back button finishes the activity.
 */
package com.velrito.witty.view.curriculum

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velrito.witty.R
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_message_detail.*

/**
 * 消息/通知详情页
 */
class MessageDetailActivity : BaseActivity() {

    private var noticeModel: NoticeModel? = null

    companion object {
        private const val EXTRA_NOTICE_MODEL = "extra_notice_model"
        fun launch(context: Context, noticeModel: NoticeModel) {
            val intent = Intent(context, MessageDetailActivity::class.java)
            // The model travels as a JSON string, so it must round-trip through toJson and
            // fromJson as NoticeModel.
            intent.putExtra(EXTRA_NOTICE_MODEL, noticeModel.toJson())
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)

        // 从 Intent 或 SavedInstanceState 获取消息模型（解析不到则为 null）
        noticeModel = if (savedInstanceState != null) {
            // If no string is saved under the key, the intent extra is parsed instead; if both
            // fail, noticeModel stays null and no content is set.
            savedInstanceState.getString(EXTRA_NOTICE_MODEL)?.fromJson(NoticeModel::class.java)
                ?: intent.getStringExtra(EXTRA_NOTICE_MODEL)?.fromJson(NoticeModel::class.java)
        } else {
            intent.getStringExtra(EXTRA_NOTICE_MODEL)?.fromJson(NoticeModel::class.java)
        }

        // 显示内容
        noticeModel?.let { nm ->
            richTextView.setText(nm.content)
        }

        // 返回按钮
        title_bar.setLeftClickListener(View.OnClickListener { finish() })
    }
}
