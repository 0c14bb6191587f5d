/*
 * Gson-mapped comment record: the JSON keys "_id", "commentInfo", "likeList" and "_reInfo" map
 * onto renamed properties, and nested replies arrive as a CommentReplyInfo.
 */
package com.velrito.witty.model.moment

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class CommentModel {
    @SerializedName("_id")
    var id = ""

    var user = ""

    var momentId = ""

    @SerializedName("commentInfo")
    var info = CommentInfo()

    var isTop: Boolean? = null

    @SerializedName("likeList")
    var likes = ArrayList<String>()

    @SerializedName("_reInfo")
    var replyInfo = CommentReplyInfo()

    var createdTime = 0L
}
