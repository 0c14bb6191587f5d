/*
 * Integer constants naming the blocker kinds that BlockerModel.type holds.
 */
package com.velrito.witty.manager.other.model

object BlockerType {
    /**
     * 屏蔽推送
     */
    const val BLOCK_PUSH = 0
    /**
     * 屏蔽消息
     */
    const val BLOCK_MESSAGE = 1
    /**
     * 隐藏
     */
    const val HIDE = 2

}
