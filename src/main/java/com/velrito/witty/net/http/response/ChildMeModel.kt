/*
 * Response that bundles a child account, its wallet, and counts of finished lessons and medals,
 * read from the walletInfo and account keys.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.wallet.WalletModel

class ChildMeModel {
    var finishedLessonCnt = 0
    var medalCnt = 0

    @SerializedName("walletInfo")
    var wallet = WalletModel()

    @SerializedName("account")
    var child = AccountModel()
}
