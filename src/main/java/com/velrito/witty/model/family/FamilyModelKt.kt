/*
 * Lookups over a FamilyModel's lists by id; isManager builds on isParent, which goes through the
 * member list.
 */
@file:JvmName("FamilyModelKt")

package com.velrito.witty.model.family

import com.velrito.witty.model.account.AccountModel

/**
 * 针对 [FamilyModel] 的扩展
 */
fun FamilyModel.isParent(id: String): Boolean {
    // False when no member has this user id.
    return members.find { it.user == id }?.isParent() ?: false
}

fun FamilyModel.isManager(id: String): Boolean {
    // A listed manager or any parent counts as a manager.
    return managers.contains(id) || isParent(id)
}

fun FamilyModel.member(id: String): MemberInfo? {
    return members.find { it.user == id }
}

fun FamilyModel.getChildAccount(childId: String): AccountModel? {
    return children.find { it.id == childId }
}
