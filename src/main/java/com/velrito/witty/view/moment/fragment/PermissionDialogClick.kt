/*
 * Handles a permission dialog click by opening app settings when neverAgain is set, or else
 * re-running the fragment's permission check.
 */
package com.velrito.witty.view.moment.fragment

import android.app.Dialog
import com.velrito.witty.common.ext.launchAppSettings

/**
 * An instance can be passed wherever a (Dialog) -> Unit handler is expected.
 */
internal class PermissionDialogClick(
    private val fragment: ChildMomentFragment,
    private val callBack: (() -> Unit)?,
    private val neverAgain: Boolean
) : (Dialog) -> Unit {

    override fun invoke(dialog: Dialog) {
        if (neverAgain) {
            fragment.requireContext().launchAppSettings()
        } else {
            // The nullable callBack is forwarded unchanged.
            fragment.checkPermissions(callBack)
        }
    }

}
