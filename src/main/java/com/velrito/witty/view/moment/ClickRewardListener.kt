/*
 * Shared callback that accepts a nullable MomentModel; its invoke body is empty.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.model.moment.MomentModel

object ClickRewardListener : (MomentModel?) -> Unit {

    override fun invoke(model: MomentModel?) {
    }

}
