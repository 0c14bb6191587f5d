/*
 * Handles a permission result for SplashActivity. A grant proceeds to launch. A denial shows a
 * dialog whose confirm asks again through checkPermissions and whose cancel closes the activity.
 */
package com.velrito.witty.view

import com.velrito.witty.view.dialog.CustomDialog

private class SplashActivityPermissionCallback(private val activity: SplashActivity) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            activity.launch()
        } else {
            CustomDialog(activity)
                .setMessage("口才喵需要获取存储和电话权限，便于程序的正常使用。")
                .setConfirmListener("确定") { activity.checkPermissions() }
                .setCancelListener("取消") { activity.finish() }
                .show()
        }
    }
}
