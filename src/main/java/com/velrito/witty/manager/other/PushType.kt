/*
 * Groups four integer push-type codes as compile-time constants.
 */
package com.velrito.witty.manager.other

object PushType {
    const val NO = 0
    const val YES = 1
    const val REVOKE = 2
    const val UPDATE = 3
}
