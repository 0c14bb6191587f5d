/*
 * Integer codes for which side sent a message.
 */
package com.velrito.witty.model.chat

object MessageFrom {

    const val ME = 0
    const val OTHER = 1

}
