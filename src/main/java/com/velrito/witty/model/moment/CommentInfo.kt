/*
 * Holds a comment's sender name, avatar and text, with nullable origin fields that default to
 * null.
 */
package com.velrito.witty.model.moment

class CommentInfo {
    var senderName = ""
    var senderAvatar = ""
    var content = ""

    var originId: String? = null
    var originUser: String? = null
    var originSenderName: String? = null
    var originSenderAvatar: String? = null
}
