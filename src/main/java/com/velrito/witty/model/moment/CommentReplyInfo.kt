/*
 * Reply block of a comment: a count, and the reply comments read from the JSON key "data".
 */
package com.velrito.witty.model.moment

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class CommentReplyInfo {
    var count = 0

    @SerializedName("data")
    var comments = ArrayList<CommentModel>()
}
