/*
 * One increase or decrease record with a description, an amount read from num, and a creation
 * time.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName

class RecordResult {

    object Type {
        const val INCREASE = 0
        const val DECREASE = 1
    }

    @SerializedName("_id")
    var id: String = ""

    /**
     * Holds a Type constant and defaults to INCREASE when the JSON has no type.
     */
    var type: Int = Type.INCREASE

    var desc: String = ""

    @SerializedName("num")
    var value: Int = 0

    var createdTime: Long = 0
}
