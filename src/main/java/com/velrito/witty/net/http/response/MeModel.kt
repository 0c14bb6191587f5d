/*
 * Gson-mapped wallet, banner list and mall list, each starting as an empty value so that missing
 * JSON keys leave it empty.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.wallet.WalletModel

class MeModel {
    @SerializedName("walletInfo")
    var wallet: WalletModel = WalletModel()
    @SerializedName("bannerList")
    var banners: List<BannerModel> = emptyList()
    @SerializedName("mallList")
    var mall: List<MallGoods> = emptyList()
}
