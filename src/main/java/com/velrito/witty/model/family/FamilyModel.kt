/*
 * Gson model of a family with its children, members and manager ids, convertible into the flat
 * Family form.
 */
package com.velrito.witty.model.family

import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.model.account.AccountModel

class FamilyModel {

    var createdTime: Long = 0

    /**
     * Gson skips transient fields, so dbId is never read from or written to JSON and is set only
     * locally.
     */
    @Transient
    var dbId: Long = 0

    @SerializedName("_id")
    var id: String = ""

    var creator: String = ""

    var children: ArrayList<AccountModel> = ArrayList()

    @SerializedName("member")
    var members: ArrayList<MemberInfo> = ArrayList()

    /**
     * Read from the JSON key "privilege".
     */
    @SerializedName("privilege")
    var managers: ArrayList<String> = ArrayList() //管理员

    /**
     * Lists become JSON strings here, and Family.toModel parses them back.
     */
    fun toEntity() = Family(dbId, id, creator, toJson(children), toJson(members), toJson(managers),
        createdTime)

}
