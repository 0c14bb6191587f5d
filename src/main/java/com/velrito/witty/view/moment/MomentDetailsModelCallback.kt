/*
 * Singleton callback that accepts a MomentModel wherever a (MomentModel) -> Unit function is
 * expected.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.model.moment.MomentModel

internal object MomentDetailsModelCallback : (MomentModel) -> Unit {
    override fun invoke(model: MomentModel) {

    }
}
