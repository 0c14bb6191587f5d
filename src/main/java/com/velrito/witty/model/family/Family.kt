/*
 * Flat storage form of a family whose list fields are JSON strings. toModel parses them back into
 * a FamilyModel, and FamilyModel.toEntity builds this form, so the two must keep the same element
 * types.
 */
package com.velrito.witty.model.family

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.model.account.AccountModel

/**
 * Flat form of [FamilyModel], with its lists stored as JSON strings.
 */
data class Family(
    var dbId: Long = 0,
    var id: String,
    var creator: String,
    var children: String,
    var members: String,
    var managers: String,
    var createdTime: Long
) {

    /**
     * Anonymous TypeToken subclasses keep each list's generic element type for parsing. A null
     * parse result becomes an empty list, so the model's lists are never null.
     */
    fun toModel(): FamilyModel {
        val model = FamilyModel()
        model.dbId = dbId
        model.id = id
        model.creator = creator
        model.children = fromJson(children, object : TypeToken<ArrayList<AccountModel>>() {}) ?: ArrayList()
        model.members = fromJson(members, object : TypeToken<ArrayList<MemberInfo>>() {}) ?: ArrayList()
        model.managers = fromJson(managers, object : TypeToken<ArrayList<String>>() {}) ?: ArrayList()
        model.createdTime = createdTime
        return model
    }
}
