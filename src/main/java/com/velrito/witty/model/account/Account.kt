/*
 * Holds an account in flat form, with its profile, child and teacher parts kept as JSON strings
 * beside plain columns. toModel parses those strings back into objects and AccountModel.toEntity
 * writes them out again, so the two classes convert in a round trip.
 */
package com.velrito.witty.model.account

import com.velrito.witty.common.ext.fromJson

data class Account(
        var dbId: Long = 0L,                       //主键
        var id: String,                            //账户id
        var phone: String,                         //用户名
        var info: String?,                         //账户信息
        var childInfo: String?,                    //青少年信息
        var teacherInfo: String?,                  //教师信息
        var createdTime: Long,                     //创建时间
        var loginTime: Long,                       //最后一次登录时间
        var searchMe: Boolean,                     //是否允许搜索自己
        var type: Int,                             //类型[0:成人，1:青少年，2:教师]
        var status: Int                            //状态[0:禁用，1:启用]
) {
    /**
     * Token and finishedLessonCnt have no field here, so they keep the AccountModel defaults of
     * null and 0.
     */
    fun toModel(): AccountModel {
        return AccountModel().also {
            it.dbId = dbId
            it.id = id
            it.phone = phone
            // A null profile string yields an empty AccountInfo, so the model's info is never
            // null, while null child or teacher strings stay null.
            it.info = info?.fromJson(AccountInfo::class.java) ?: AccountInfo()
            it.childInfo = childInfo?.fromJson(ChildInfo::class.java)
            it.teacherInfo = teacherInfo?.fromJson(TeacherInfo::class.java)
            it.createdTime = createdTime
            it.loginTime = loginTime
            it.searchMe = searchMe
            it.type = type
            it.status = status
        }
    }
}
