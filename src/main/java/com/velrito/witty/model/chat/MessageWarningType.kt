/*
 * Int codes for warning notices: group joins and new friends.
 */
package com.velrito.witty.model.chat

object MessageWarningType {
    /** 入群通知 */
    const val JOIN = 0
    /** 新朋友通知 */
    const val NEW_FRIEND = 1
}
