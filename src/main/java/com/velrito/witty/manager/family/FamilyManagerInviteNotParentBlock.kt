/*
 * Fails the completion at once, with no payload and a message naming the child.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.model.account.ChildInfo

internal suspend fun inviteNotParentBlock(
    completion: (Boolean, Any?, String?) -> Unit,
    childInfo: ChildInfo
) {
    completion(false, null, "你不是${childInfo.name}的父母")
}
