/*
 * Gson-mapped mall item whose fields default to empty strings or zero when the JSON leaves them
 * out; only url stays nullable.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName

class MallGoods {
    @SerializedName("_id")
    var id: String = ""
    var name: String = ""
    var desc: String = ""
    var type: Int = 0
    var cash: Int = 0
    var integral: Int = 0
    var createdTime: Long = 0
    var stock: Int = 0
    var imageUrl: String = ""
    var url: String? = null
}
