/*
 * Confirm handler for the denied-storage dialog. It opens the app settings when neverAgain is
 * true, and otherwise calls checkPermissions again with the original callback.
 */
package com.velrito.witty.view.moment

import android.app.Dialog
import com.velrito.witty.common.ext.launchAppSettings

class CheckPermissionsSettingsListener(private val outer: CheckPermissionsResultListener, private val neverAgain: Boolean) :
        (Dialog) -> Unit {

    override fun invoke(it: Dialog) {
        if (neverAgain) {
            outer.activity.launchAppSettings()
        } else {
            outer.activity.checkPermissions(outer.callBack)
        }
    }

}
