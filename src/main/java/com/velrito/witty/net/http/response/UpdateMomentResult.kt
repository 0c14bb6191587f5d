/*
 * Result of updating a moment: an optional moment, comment and like, plus a reward read from the
 * acquire key. Any of these may be null.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.LikeModel
import com.velrito.witty.model.moment.MomentModel

class UpdateMomentResult {
    var moment: MomentModel? = null
    var comment: CommentModel? = null
    var like: LikeModel? = null
    @SerializedName("acquire")
    var reward: BehaviorReward? = null
}
