/*
 * Passes an unlike request for a moment, with its completion callback, straight to unlikeMoment on
 * the held MomentVM.
 */
package com.velrito.witty.view.moment.fragment

import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.view.moment.MomentVM

class UnlikeMomentAction(
    private val vm: MomentVM,
) : (MomentModel, ((MomentModel?) -> Unit)) -> Unit {
    override fun invoke(
        momentModel: MomentModel,
        callBack: (MomentModel?) -> Unit
    ) {
        vm.unlikeMoment(momentModel, callBack)
    }
}
