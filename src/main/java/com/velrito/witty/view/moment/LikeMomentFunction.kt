/*
 * Adapts MomentVM.likeMoment to a two-argument function type, passing the moment and callback
 * straight through.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.model.moment.MomentModel

class LikeMomentFunction(private val vm: MomentVM) :
    (MomentModel, ((MomentModel?) -> Unit)) -> Unit {

    override fun invoke(model: MomentModel, callback: (MomentModel?) -> Unit) {
        vm.likeMoment(model, callback)
    }

}
