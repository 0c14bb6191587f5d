/*
 * JanusError is a Throwable carrying a numeric code and a text reason, and the companion holds
 * shared instances for common failures. The two-argument constructor falls back to UNKNOWN's
 * description when the description is null.
 */
package com.velrito.witty.manager.janus.network

/**
 *
 * @property code Int
 * @property reason String
 * @property localizedDescription String
 */
class JanusError() : Throwable() {

    var code: Int = 999
    var reason: String = "unknown"

    constructor(code: Int, description: String?) : this() {
        this.code = code
        this.reason = description ?: UNKNOWN.localizedDescription
    }

    constructor(throwable: Throwable) : this()

    /**
     * Joins code and reason, e.g. TIMEOUT yields "JanusError:996 request timeout".
     */
    val localizedDescription: String
        get() {
            return "JanusError:$code $reason"
        }

    companion object {
        /**
         * 未知错误
         */
        val UNKNOWN = JanusError(999, "unknown error")

        /**
         * 非法参数
         */
        val INVALID = JanusError(998, "invalid parameter")

        /**
         * 编码错误
         */
        val BAD_ENCODE = JanusError(997, "encode failed")

        /**
         * 请求超时
         */
        val TIMEOUT = JanusError(996, "request timeout")

        /**
         * 协商错误
         */
        val SDP_FAILED = JanusError(995, "sdp failed")

        /**
         * 连接超时
         */
        val CONNECT_TIMEOUT = JanusError(408, "connect timeout")
    }
}
