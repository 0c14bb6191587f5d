/*
 * Holds a user's verification profile fields and a review status, starting with empty strings,
 * zero levels and the waiting status.
 */
package com.velrito.witty.model.account

class VerifyInfo {
    var avatar = ""
    var username = ""
    var sex = 0
    var nickname = ""
    var major = ""
    var school = ""
    var idcard = ""
    var desc = ""
    var onewords = ""
    var broadcast: List<String>? = emptyList()
    var status = Status.WAITING
    var broadcastlevel = 0
    var mandarinlevel = 0

    /**
     * Codes used for status: 0 waiting, 1 passed, 2 rejected.
     */
    object Status {
        const val WAITING = 0
        const val PASS = 1
        const val REJECT = 2
    }
}
