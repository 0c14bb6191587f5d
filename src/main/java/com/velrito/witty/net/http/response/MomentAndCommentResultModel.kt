/*
 * Response pairing an optional moment with an optional comment; either may be null.
 */
package com.velrito.witty.net.http.response

import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.MomentModel

class MomentAndCommentResultModel {
    var moment: MomentModel? = null
    var comment: CommentModel? = null
}
