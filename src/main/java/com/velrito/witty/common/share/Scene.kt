/*
 * Names the two WeChat targets a message can be sent to.
 */
package com.velrito.witty.common.share

enum class Scene {
    /**
     * 聊天界面
     */
    SESSION,
    /**
     * 朋友圈
     */
    TIMELINE
}
