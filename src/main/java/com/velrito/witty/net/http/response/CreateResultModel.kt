/*
 * Creation result carrying the server id and creation time, plus a reward when the action earned
 * one.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName

/**
 * 表述如果产生了奖励，服务器返回时reward不为null
 */
class CreateResultModel {
    var createdTime: Long = 0L

    @SerializedName("acquire")
    var reward: BehaviorReward? = null

    // 服务器分配的id
    @SerializedName("_id")
    var id = ""
}
