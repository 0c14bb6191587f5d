/*
 * Child info paired with a type code that defaults to -1.
 */
package com.velrito.witty.net.http.request

import com.velrito.witty.model.account.ChildInfo

data class ChildParameter(
    val type: Int = -1, val childInfo: ChildInfo
)
