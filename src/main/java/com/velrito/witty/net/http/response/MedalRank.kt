/*
 * Ranking entry pairing an account, exposed as child, with the count read from the sum key.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.account.AccountModel

class MedalRank {
    @SerializedName("sum")
    var count: Int = 0
    @SerializedName("account")
    var child: AccountModel = AccountModel()
}
