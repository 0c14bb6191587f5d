/*
 * Gson-mapped moment post holding the author, the child or teacher account, text, media, category,
 * reply totals, feeds, shares and an optional lesson; renamed properties read JSON keys such as
 * "_id" and "childInfo".
 */
package com.velrito.witty.model.moment

import com.google.gson.annotations.SerializedName
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.net.http.response.MomentReplyInfo

import java.util.ArrayList

class MomentModel {
    @SerializedName("_id")
    var id = ""

    var user = ""
    var role = ""

    @SerializedName("childInfo")
    var child: AccountModel? = null

    var userInfo: AccountModel? = null

    var text: String = ""
    var contents: ArrayList<NetMediaModel>? = null
    /**
     * Category decides which account supplies the sender name and avatar: NORMAL and WORK read
     * child, and TEACHER reads userInfo.
     */
    var category: Int = 0

    @SerializedName("_info")
    var info = MomentReplyInfo()

    @SerializedName("feedList")
    var feeds = ArrayList<FeedModel>()

    @SerializedName("_feedNum")
    var feedsCount = 0

    @SerializedName("shareNum")
    var shareCount = 0

    var lesson: WorkModel.Lesson? = null

    var createdTime = 0L

    object Category {
        const val NORMAL = 0
        const val WORK = 1
        const val TEACHER = 2
    }
}
