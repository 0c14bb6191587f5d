/*
 * Complaint payload. It holds what is reported (target plus a TargetType code), why (a
 * ComplaintType code), and optional evidence: images, messages, free text and a user list. It also
 * holds a contact and device details, which are read when the object is created.
 * ComplaintType.enums lists the reason codes in display order, and desc maps a code to its Chinese
 * label.
 */
package com.velrito.witty.net.http.request

import android.os.Build
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getAppVersionName
import com.velrito.witty.model.chat.MessageModel

class ComplaintModel {
    object TargetType {
        const val USER: Int = 0
        const val CIRCLE: Int = 1
        const val INTEREST: Int = 2
        const val MOMENT: Int = 3
        const val VISION: Int = 4
        const val MESSAGE: Int = 5
    }

    /**
     * 0->广告营销 1->淫秽色情 2->违法有害 3->传播谣言 4->侵权(侵犯名誉、商誉等) 5->内容抄袭/盗用 6->其他
     */
    object ComplaintType {
        const val AD: Int = 0
        const val PORNOGRAPHY: Int = 1
        const val ILLEGAL: Int = 2
        const val SPREAD: Int = 3
        const val INFRINGEMENT: Int = 4
        const val PLAGIARISM: Int = 5
        const val OTHER: Int = 6

        fun enums(): List<Int> = listOf(
                AD, //广告营销
                PORNOGRAPHY, //淫秽色情
                ILLEGAL, //违法有害
                SPREAD, //传播谣言
                INFRINGEMENT, //侵权
                PLAGIARISM, //内容抄袭/盗用
                OTHER //其他
        )

        /**
         * Any code outside 0–5 (OTHER, or an unknown value like 9) falls to "其他".
         */
        fun desc(type: Int): String = when (type) {
            AD -> "广告营销"
            PORNOGRAPHY -> "淫秽色情"
            ILLEGAL -> "违法有害"
            SPREAD -> "传播谣言"
            INFRINGEMENT -> "侵权（侵犯名誉、商誉等）"
            PLAGIARISM -> "内容抄袭/盗用"
            else -> "其他"
        }
    }

    var name: String = "witty"
    /**
     * Default 6 is ComplaintType.OTHER.
     */
    var type: Int = 6
    var target: String = ""

    /**
     * Default 0 is TargetType.USER.
     */
    var targetType: Int = 0
    var contact: String? = null
    var images: MutableList<String>? = null
    var messages: MutableList<MessageModel>? = null
    var content: String? = null

    var userList: MutableList<String>? = null

    var version: String = getAppVersionName(appContext)

    /**
     * SDK level as text (for example "33"); release below holds the user-visible OS version.
     */
    var osVersion: String = Build.VERSION.SDK_INT.toString()

    var release: String? = Build.VERSION.RELEASE

    var model: String = "${Build.MANUFACTURER} ${Build.MODEL}"

    var platform: Int = 1
}
