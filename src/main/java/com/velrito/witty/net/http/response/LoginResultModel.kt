/*
 * Gson-mapped login response with the account, device id, phone, families, current child, pending
 * invites and wallet. Every field is nullable, so callers must handle any part that is missing
 * from the JSON.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.model.wallet.WalletModel

class LoginResultModel {
    var account: AccountModel? = null
    var deviceId: String? = null
    var phone: String? = null
    @SerializedName("_id")
    var id: String? = null
    @SerializedName("familyList")
    var families: List<FamilyModel>? = null
    var currentChild: AccountModel? = null
    @SerializedName("pendingInviteList")
    var invites: List<InviteModel>? = null
    @SerializedName("walletInfo")
    var wallet: WalletModel? = null
}
