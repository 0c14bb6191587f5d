/*
 * Reward counts earned by a user action, plus any medals granted, each wrapped as OwnedGoods.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.wallet.MedalModel

class BehaviorReward {
    var coin = 0
    var credit = 0
    var feed = 0

    @SerializedName("medal")
    var medals: List<OwnedGoods<MedalModel>> = emptyList()
}
