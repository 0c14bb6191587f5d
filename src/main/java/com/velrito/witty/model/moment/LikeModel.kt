/*
 * Gson-mapped like record that links a user to a moment, with the sender's details read from the
 * JSON key "likeInfo".
 */
package com.velrito.witty.model.moment

import com.google.gson.annotations.SerializedName

class LikeModel {
    @SerializedName("_id")
    var id = ""

    var user = ""

    var momentId = ""

    @SerializedName("likeInfo")
    var info = LikeInfo()

    var createdTime = 0L
}
