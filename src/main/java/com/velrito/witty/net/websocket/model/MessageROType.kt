/*
 * Integer codes for MessageROModel.type: revoke, revoke all of a user's own messages, burn after
 * reading, read and screenshot, with 0 meaning undefined.
 */
package com.velrito.witty.net.websocket.model

object MessageROType {

    /**
     * 未定义的
     */
    const val UNDEFINE = 0

    /**
     * 撤回
     */
    const val REVOKE = 1

    /**
     * 删除某用户的自己发送的message
     */
    const val REVOKE_ALL = 2

    /**
     * 阅后即焚
     */
    const val BURN = 3

    /**
     * 已读
     */
    const val READ = 4

    /**
     * 截屏
     */
    const val SCREENSHOT = 5

}
