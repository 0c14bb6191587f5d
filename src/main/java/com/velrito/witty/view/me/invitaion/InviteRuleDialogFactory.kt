/*
 * Builds a new InvitationRuleDialog for the given activity on each invoke call.
 */
package com.velrito.witty.view.me.invitaion

import com.velrito.witty.view.dialog.InvitationRuleDialog

internal class InviteRuleDialogFactory(private val activity: InviteRewardActivity) : Function0<InvitationRuleDialog> {
    override fun invoke(): InvitationRuleDialog {
        return InvitationRuleDialog(activity)
    }

}
