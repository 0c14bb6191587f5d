/*
 * Treats a profile as online while its last login is under 600000 before now; a null login time
 * means offline.
 */
package com.velrito.witty.model.account

import com.velrito.witty.common.ext.getTrueTime

import java.util.Date

val AccountInfo.isOnline: Boolean
    get() {
        val time = lastLoginTime ?: return false
        val current = Date().getTrueTime()
        return current - time < 600000
    }
