/*
 * Holds a stored request row and rebuilds a WSRequest from it, copying the parsed header, the raw
 * JSON body and the level.
 */
package com.velrito.witty.net.websocket.core

import com.velrito.witty.common.ext.fromJson

data class Request(
    var id: Long = 0,
    var requestId: String,
    var header: String?,
    var json: String?,
    var level: Int = 1
) {
    fun toModel(): WSRequest? {
        val header = header ?: return null
        val requestHeader = fromJson(header, WSRequestHeader::class.java) ?: return null
        val json = json ?: return null

        // Bodies of three characters or fewer, such as "{}", give null.
        return if (json.length > 3) {
            WSRequest().also {
                it.header = requestHeader
                it.json = json
                it.level = level
            }
        } else {
            null
        }
    }
}
