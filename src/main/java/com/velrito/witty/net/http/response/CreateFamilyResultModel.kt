package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.family.FamilyModel

/** 创建家庭时，后台返回的数据
 * @param family 家庭结构详情
 * @param creator 创建者账户信息
 */
data class CreateFamilyResultModel(
    var family: FamilyModel?,
    @SerializedName("creatorAccountInfo") var creator: AccountModel?
)
