/*
 * Course name, intro and creation time; only createdTime is non-null.
 */
package com.velrito.witty.net.http.request

data class ComplaintOrderExtra(
        var courseName: String?,
        var courseIntro: String?,
        var createdTime: Long
)
