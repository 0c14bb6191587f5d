/*
 * Lists the share destinations callers choose from; NONE shares nothing.
 */
package com.velrito.witty.common.share

enum class SharePlatform {
    WECHAT,
    TIMELINE,
    NONE
}
