/*
 * Turns a permission check result into an action. When permission is granted, it runs the optional
 * callback. When it is denied, it shows a storage permission dialog whose confirm button passes
 * the fragment, callback and rationale flag to PermissionDialogClick.
 */
package com.velrito.witty.view.moment.fragment

import android.view.Gravity
import com.velrito.witty.view.dialog.CustomDialog

class CheckPermissionsResultHandler(
    private val fragment: ChildMomentFragment,
    private val callBack: (() -> Unit)?,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(granted: Boolean, rationale: Boolean) {
        // With a null callBack a grant does nothing, and the dialog appears only on denial.
        if (granted) {
            callBack?.invoke()
        } else {
            // Permission denied: explain and offer to open the permission settings
            CustomDialog(fragment.requireContext())
                .setMessage(
                    "当前状态无法存储，请尝试以下方案解决：\n" +
                            "1、未开启存储权限：在设置应用权限中允许使用存储权限",
                    Gravity.START
                )
                .setConfirmListener(
                    text = "设置权限",
                    confirm = PermissionDialogClick(fragment, callBack, rationale)
                )
                .setCancelListener(
                    text = "取消"
                )
                .show()
        }
    }
}
