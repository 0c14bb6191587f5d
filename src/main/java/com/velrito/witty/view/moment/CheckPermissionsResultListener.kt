/*
 * Handles the storage-permission result for the moment details page. When granted it runs the
 * optional callback. When denied it shows a dialog whose confirm button passes the neverAgain flag
 * on to CheckPermissionsSettingsListener.
 */
package com.velrito.witty.view.moment

import android.view.Gravity
import com.velrito.witty.view.dialog.CustomDialog

/**
 * 动态详情页存储权限检查结果的处理
 */
class CheckPermissionsResultListener(val activity: MomentDetailsActivity, val callBack: (() -> Unit)?) :
        (Boolean, Boolean) -> Unit {

    override fun invoke(granted: Boolean, neverAgain: Boolean) {
        if (granted) {
            callBack?.invoke()
        } else {
            CustomDialog(activity)
                    .setMessage("当前状态无法存储，请尝试以下方案解决：\n1、未开启存储权限：在设置应用权限中允许使用存储权限", Gravity.START)
                    .setConfirmListener("设置权限") { CheckPermissionsSettingsListener(this, neverAgain).invoke(it) }
                    .setCancelListener("取消")
                    .show()
        }
    }

}
