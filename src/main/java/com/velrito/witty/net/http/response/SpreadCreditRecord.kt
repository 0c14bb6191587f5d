/*
 * One credit record with an id from _id, an amount, a description and a creation time.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName

class SpreadCreditRecord {
    @SerializedName("_id")
    var id: String = ""
    var num: Int = 0
    var desc: String = ""
    var createdTime: Long = 0
}
