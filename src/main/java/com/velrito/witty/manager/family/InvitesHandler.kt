/*
 * Wraps an invite list in a Runnable that hands it to appContext.handleInvites when run.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.common.ext.appContext
import com.velrito.witty.model.family.InviteModel

class InvitesHandler(private val unhandled: ArrayList<InviteModel>) : Runnable {

    override fun run() {
        appContext.handleInvites(unhandled)
    }
}
