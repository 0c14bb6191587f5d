/*
 * The working account object that travels as JSON and converts to the flat Account entity. Nested
 * info, child and teacher data are held as objects here: toEntity turns them into JSON strings,
 * and Account.toModel parses them back. Type and Status hold the numeric codes used by the type
 * and status fields.
 */
package com.velrito.witty.model.account

import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.toJson

class AccountModel() {
    /**
     * JSON keys differ from property names: id is read from "_id" and phone from "user".
     */
    @SerializedName("_id")
    var id: String = ""            //账户id
    @SerializedName("user")
    var phone: String = ""         //用户名
    var token: String? = null                                                                          //登录令牌
    var finishedLessonCnt: Int = 0                                                                     //完成的课程总数
    var info: AccountInfo = AccountInfo()                                                              //账户信息：包含头像、封面等
    var childInfo: ChildInfo? = null                                                                   //青少年信息
    var teacherInfo: TeacherInfo? = null                                                               //老师信息
    var createdTime: Long = 0L                                                                         //创建时间
    /**
     * Marked transient, so JSON conversion skips it, and it survives only through the entity round
     * trip.
     */
    @Transient
    var loginTime: Long = 0L                                                                           //最后登录时间
    var searchMe: Boolean = true                                                                       //是否允许搜索自己[false:不允许，true:允许]
    var type: Int = 0                                                                                  //类型[0:成人，1:青少年，2:教师]
    var status: Int = 1                                                                                //状态[1:启用，0:禁用]
    @Transient
    var dbId = 0L                                                                                      //数据库主键

    /**
     * Builds an account from a phone number and profile basics; id stays empty and the other
     * fields keep their defaults.
     */
    constructor(phone: String, name: String, avatar: String, cover: String) : this() {
        this.phone = phone
        this.info.name = name
        this.info.avatar = avatar
        this.info.cover = cover
    }

    object Type {
        /**
         * VIRTUAL is a type value outside the three listed on the type field.
         */
        const val VIRTUAL = -1
        const val NORMAL = 0
        const val YOUNGER = 1
        const val TEACHER = 2
    }

    object Status {
        const val DISABLE = 0
        const val ENABLE = 1
    }

    /**
     * Token and finishedLessonCnt have no entity field, so they are lost in this conversion.
     */
    fun toEntity(): Account {
        return Account(
                dbId,
                id,
                phone,
                info.toJson(),
                childInfo?.toJson(),
                teacherInfo?.toJson(),
                createdTime,
                loginTime,
                searchMe,
                type,
                status
        )
    }
}
