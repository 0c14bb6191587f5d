/*
 * Payload for backing up the block list and the hidden-notification-content setting; both default
 * to null.
 */
package com.velrito.witty.net.http.request

import com.velrito.witty.manager.other.model.BlockerModel

data class BackupBlackListParameter(
    var blackList: List<BlockerModel>? = null,
    var isNotifyContentHidden: Boolean? = null
)
