/*
 * Profile data nested in an account, stored as a JSON string in the entity's info field; isOnline
 * reads lastLoginTime.
 */
package com.velrito.witty.model.account

import com.velrito.witty.manager.other.LocationInfo

class AccountInfo {
    var name: String = ""                   //昵称
    var lastLoginTime: Long? = null         //最后登录时间
    var avatar: String = ""                                      //头像地址
    var cover: String = ""                                       //个人主页封面地址
    var sign: String? = null                                     //个性签名
    var location: LocationInfo? = null                           //定位信息
}
