/*
 * Server response item for an avatar frame, with an owned flag, an optional end time and a price
 * held in Extra.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName

class AvatarFrame {
    var createdTime = 0L
    var endTime: Long? = null

    @SerializedName("_owned")
    var owned = false

    @SerializedName("_id")
    var id = ""

    var name = ""
    var img = ""

    var extra = Extra()

    data class Extra(var price: Int = 0)
}
