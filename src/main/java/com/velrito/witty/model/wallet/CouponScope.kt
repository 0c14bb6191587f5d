/*
 * An empty type allows any course, and null or empty targets allow any course of the matching
 * type.
 */
package com.velrito.witty.model.wallet

import com.google.gson.annotations.SerializedName

class CouponScope {
    @SerializedName("target")
    var targets: List<String>? = null
    @SerializedName("courseraType")
    var type: String = ""
}
