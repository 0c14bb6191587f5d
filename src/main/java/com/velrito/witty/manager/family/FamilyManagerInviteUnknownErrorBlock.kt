/*
 * Fails the completion at once with no payload and a fixed unknown-error message.
 */
package com.velrito.witty.manager.family

internal suspend fun inviteUnknownErrorBlock(completion: (Boolean, Any?, String?) -> Unit) {
    completion(false, null, "未知错误")
}
