/*
 * Medal page response with a ranking list, the medals the child owns wrapped as OwnedGoods, and
 * plain medals not yet owned.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.wallet.MedalModel

class ChildMedalResult {
    var rank: List<MedalRank> = emptyList()

    @SerializedName("owned")
    var ownedMedals: List<OwnedGoods<MedalModel>> = emptyList()

    @SerializedName("unowned")
    var unownedMedals: List<MedalModel> = emptyList()
}
