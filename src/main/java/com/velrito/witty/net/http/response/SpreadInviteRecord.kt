/*
 * One invite record with an id from _id, the acceptor and a creation time.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName

class SpreadInviteRecord {
    @SerializedName("_id")
    var id: String = ""
    var acceptor: String = ""
    var createdTime: Long = 0
}
