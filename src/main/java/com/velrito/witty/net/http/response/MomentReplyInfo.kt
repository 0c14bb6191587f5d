/*
 * Reply summary of a moment: a like count with an optional like id, and comment counts that start
 * at zero.
 */
package com.velrito.witty.net.http.response

/**
 * {@link MomentModel}的回复信息
 */
class MomentReplyInfo {
    var likeInfo = LikeInfo()
    var commentInfo = CommentInfo()

    inner class LikeInfo {
        var count: Int = 0
        var likeId: String? = null
    }

    inner class CommentInfo {
        var count: Int = 0
        var topCount: Int = 0
    }
}
