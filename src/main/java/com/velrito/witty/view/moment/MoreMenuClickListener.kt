/*
 * Handles the moment's "more" button. After the account check passes, it shows a picker whose
 * items depend on whether the moment can be deleted. The picked position then leads either to a
 * delete confirmation or to the complaint screen.
 */
package com.velrito.witty.view.moment

import android.view.View
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.checkAccount
import com.velrito.witty.model.moment.canDelete
import com.velrito.witty.view.common.ComplaintActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.SimplePickerDialog

internal class MoreMenuClickListener(private val activity: MomentDetailsActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!accountManager.checkAccount(activity)) {
            return
        }

        // With no model loaded, the moment counts as not deletable.
        val canDelete = activity.momentModel?.canDelete ?: false
        val items: Array<String> = if (canDelete) {
            arrayOf("删除", "举报")
        } else {
            arrayOf("举报")
        }

        // The meaning of a position depends on the list shown: with delete, 0 is delete and 1 is
        // report; without it, 0 is report. Both branches must change together whenever items
        // changes.
        SimplePickerDialog(activity, items) { position ->
            if (canDelete) {
                when (position) {
                    0 -> CustomDialog(activity)
                        .setMessage("确认删除该条动态吗？")
                        .setCancelListener("取消")
                        .setConfirmListener("确认") { activity.deleteMoment() }
                        .show()
                    // If momentModel or its id is null by now, choosing report does nothing.
                    1 -> activity.momentModel?.id?.let { id ->
                        ComplaintActivity.launchForMoment(activity, id)
                    }
                }
            } else {
                when (position) {
                    0 -> activity.momentModel?.id?.let { id ->
                        ComplaintActivity.launchForMoment(activity, id)
                    }
                }
            }
        }.show()
    }
}
