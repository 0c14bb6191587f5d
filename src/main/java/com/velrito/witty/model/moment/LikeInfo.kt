/*
 * Sender name and avatar attached to a like, both defaulting to empty strings.
 */
package com.velrito.witty.model.moment

class LikeInfo {
    var senderName = ""
    var senderAvatar = ""
}
