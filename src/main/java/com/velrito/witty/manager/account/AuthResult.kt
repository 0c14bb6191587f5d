/*
 * Maps integer authentication result codes to user-facing error messages. SUCCESS and any unknown
 * code give null, so a non-null message means an authentication failure.
 */
package com.velrito.witty.manager.account

object AuthResult {

    const val SUCCESS = 1
    const val OTHER_LOGIN = 0
    const val VERSION_INVALID = 2
    const val DEVICE_ID_INVALID = 3
    const val TOKEN_INVALID = 4

    fun getError(result: Int): String? =
        when (result) {
            OTHER_LOGIN -> "你的账号已在其他设备登录"
            VERSION_INVALID -> "你的应用版本已失效，请更新到最新版"
            DEVICE_ID_INVALID -> "你的登录已失效，请重新登录"
            TOKEN_INVALID -> "账户已过期，请重新登录"
            else -> null
        }
}
