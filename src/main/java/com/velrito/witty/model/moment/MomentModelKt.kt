/*
 * Derived moment properties: sender name and avatar branch on category, counts and liked state
 * read the nested reply info, and canDelete checks the signed-in account against the author or the
 * child's family.
 */
@file:JvmName("MomentModelKt")

package com.velrito.witty.model.moment

import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.family.isManager

val MomentModel.senderName: String
get() = when (this.category) {
    // WORK moments also show the child; a null child or childInfo, or an unknown category such as
    // 3, gives an empty string.
    MomentModel.Category.NORMAL, MomentModel.Category.WORK -> this.child?.childInfo?.name ?: ""
    MomentModel.Category.TEACHER -> this.userInfo?.teacherInfo?.name ?: ""
    else -> ""
}

val MomentModel.senderAvatar: String
get() = when (this.category) {
    MomentModel.Category.NORMAL, MomentModel.Category.WORK -> this.child?.childInfo?.avatar ?: ""
    MomentModel.Category.TEACHER -> this.userInfo?.teacherInfo?.avatar ?: ""
    else -> ""
}

val MomentModel.commentCount: Int
get() = info.commentInfo.count

val MomentModel.likeCount: Int
get() = info.likeInfo.count

val MomentModel.liked: Boolean
get() = info.likeInfo.likeId != null

// Teachers may delete their own moments; other moments may be deleted by a manager of the child's family.
val MomentModel.canDelete: Boolean
get() {
    // No signed-in account, no child, or no family found for the child all yield false.
    return accountManager.currentAccount?.let { account ->
        when (category) {
            MomentModel.Category.TEACHER -> account.id == user
            else -> child?.let {
                val manager = familyManager
                val family = manager.getFamily(it)
                family?.isManager(account.id) ?: false
            } ?: false
        }
    } ?: false
}
