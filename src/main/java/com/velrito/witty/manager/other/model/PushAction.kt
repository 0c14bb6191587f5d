/*
 * Integer action codes stored in PushModel.action; zero means unknown.
 */
package com.velrito.witty.manager.other.model

object PushAction {

    const val UNKNOWN = 0
    const val CHAT = 1
    const val INVITE = 2
    const val VISION = 3
    const val LINK = 4
}
