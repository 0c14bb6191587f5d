/*
 * Per-user feed entry, with the JSON keys "feedName" and "feedNum" mapped onto name and count.
 */
package com.velrito.witty.model.moment

import com.google.gson.annotations.SerializedName

class FeedModel {
    var user: String = ""

    @SerializedName("feedName")
    var name: String = ""

    @SerializedName("feedNum")
    var count = 0
}
