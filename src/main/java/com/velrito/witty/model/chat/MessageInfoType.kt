package com.velrito.witty.model.chat

/**
 * Codes run 0 to 6 with no gaps.
 */
object MessageInfoType {

    const val NORMAL = 0 // 正常显示发送人
    const val REEDIT = 1 // 显示重新编辑
    const val INVITE = 2 // 显示邀请人加入

    const val SEND_FLOWER = 3 // 送花
    const val WALLET = 4 // 红包

    const val CONFERENCE = 5 // 音视频通话
    const val SCREENSHOT = 6 // 截屏

}
