/*
 * Models API failures as throwable errors that carry a numeric code and a user-facing description,
 * with predefined instances for common cases. createError turns a code and description into an
 * error, or into null when the code is 1000.
 */
package com.velrito.witty.net.http

/**
 * Instances made without a code all share 9999, so they cannot be told apart by code.
 */
class ApiError(val code: Int = DEFAULT_CODE, desc: String = DEFAULT_DESC) : Throwable() {

    var localizedDescription: String = desc
        private set

    companion object {

        private const val DEFAULT_CODE = 9999
        private const val DEFAULT_DESC = "未知错误"

        val UNKNOWN = ApiError(desc = "未知错误")

        val ENCODE_ERROR = ApiError(desc = "服务器错误,请稍后重试")

        val FILE_NOT_EXIST = ApiError(desc = "文件不存在")

        val HAVE_NEW_TASK = ApiError(desc = "该文件有新的上传或下载任务")

        val SERVER_ERROR = ApiError(desc = "服务器错误,请稍后重试")

        val RESPONSE_ERROR = ApiError(desc = "服务器错误,请稍后重试")

        val URL_ERROR = ApiError(desc = "服务器地址获取失败")

        val BAD_NETWORK = ApiError(444, "无网络连接")

        val POOR = ApiError(1011, "余额不足")

        val COIN_POOR = ApiError(1012, "喵饼不足")

        val TOKEN_INVALID = ApiError(1004, "账户已过期，请重新登录")

        val VERSION_INVALID = ApiError(1003, "版本过旧，请更新")

        val REBUY = ApiError(1013, "重复购买")

        val OCCUPIED = ApiError(1014, "儿童端已被占用")

        val APPOINTMENT = ApiError(1015,"你的其他宝贝已预约该时段")

        /**
         * Only these codes map to shared instances, and any other code gets a new error with that code.
         */
        private val DEFAULT_ERRORS = hashMapOf<Int, ApiError>(POOR.code to POOR,
                COIN_POOR.code to COIN_POOR,
                TOKEN_INVALID.code to TOKEN_INVALID,
                VERSION_INVALID.code to VERSION_INVALID,
                REBUY.code to REBUY,
                OCCUPIED.code to OCCUPIED,
                APPOINTMENT.code to APPOINTMENT)

        /**
         * Code 1000 yields null, and a known code returns its shared instance, whose description
         * is overwritten when desc is non-empty. For example, createError(1011, "") keeps the
         * preset text, while an unknown code gets a new error holding whatever desc was passed.
         */
        fun createError(code: Int, desc: String): ApiError? {
            if (code == 1000) {
                return null
            }

            val error = DEFAULT_ERRORS[code] ?: ApiError(code, desc)

            if (desc.isNotEmpty()) {
                error.localizedDescription = desc
            }
            return error
        }

        fun other(desc: String?) = ApiError(desc = desc ?: "未知错误")
    }

}
