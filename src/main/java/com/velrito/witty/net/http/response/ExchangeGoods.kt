/*
 * Exchange catalog listing avatar frames and medals, read from the server's avatarList and
 * medalList keys.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.wallet.MedalModel

class ExchangeGoods {
    @SerializedName("avatarList")
    var avatarFrames: List<AvatarFrame> = emptyList()

    @SerializedName("medalList")
    var medals: List<MedalModel> = emptyList()
}
