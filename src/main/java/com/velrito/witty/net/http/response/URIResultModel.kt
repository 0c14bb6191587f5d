/*
 * Holds a server domain and port; WSS joins them into a wss URL, or returns null if either one is
 * empty.
 */
package com.velrito.witty.net.http.response

class URIResultModel {
    var domain: String? = null
    var port: String? = null

    val WSS: String?
        get() {
            if (domain.isNullOrEmpty() || port.isNullOrEmpty()) return null
            return "wss://$domain:$port"
        }
}
