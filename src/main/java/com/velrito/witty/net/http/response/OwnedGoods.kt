/*
 * Generic owned item whose target type is picked by the caller; isExpired checks expiredTime
 * against getTrueTime.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.getTrueTime
import java.util.Date

class OwnedGoods<T> {

    @SerializedName("_id")
    var id: String = ""

    var type: Int = 0

    var createdTime: Long = 0

    var expiredTime: Long? = null

    var target: T? = null

    /**
     * A null, zero or negative expiredTime is never expired; otherwise the result is true only
     * once the current time exceeds it.
     */
    fun isExpired(): Boolean {
        expiredTime?.run {
            if (this > 0) {
                val time = Date().getTrueTime()
                return time > this
            }
        }
        return false
    }
}
