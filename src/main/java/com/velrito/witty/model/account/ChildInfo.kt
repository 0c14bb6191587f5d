/*
 * Child profile attached to a youth account, with medals and avatar frame read under differing
 * JSON keys. The secondary constructor copies only the six scalar fields.
 */
package com.velrito.witty.model.account

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.wallet.MedalModel
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.net.http.response.OwnedGoods

class ChildInfo() {
    var name: String = ""              //姓名
    var avatar: String = ""            //头像
    var gender: Int = Gender.MALE      //性别
    var birthday: Long = 0L            //生日
    var createdTime: Long = 0L         //创建时间
    var familyId: String = ""          //家庭id
    @SerializedName("medalList")
    var medals: List<OwnedGoods<MedalModel>> = listOf()                      //勋章列表
    @SerializedName("avatarWidgetInfo")
    var frame: OwnedGoods<AvatarFrame>? = null              //头像框


    /**
     * Medals and frame are not copied, so the copy has an empty medal list and no frame.
     */
    constructor(info: ChildInfo) : this() {
        this.name = info.name
        this.avatar = info.avatar
        this.gender = info.gender
        this.birthday = info.birthday
        this.createdTime = info.createdTime
        this.familyId = info.familyId
    }
}
