/*
 * Integer delivery codes; a new MessageModel's default status of 0 equals FAILED.
 */
package com.velrito.witty.model.chat

object MessageStatus {
    const val FAILED = 0

    const val SENDING = 1

    const val SUCCESS = 2

    const val RECEIVED = 3
}
