/*
 * Holds one Janus message in mutable fields, with empty strings and null optional parts by
 * default. The copy constructor builds an independent response from another one.
 */
package com.velrito.witty.manager.janus.network

class JanusResponse() {
    var janus: String = ""
    var sender: String = ""
    var transaction: String = ""
    var data: Map<String, Any?>? = null
    var plugindata: Map<String, Any?>? = null
    var jsep: Map<String, Any?>? = null
    var error: JanusError? = null
    var uplink: Boolean? = null
    var lost: Int? = null
    var receiving: Boolean? = null

    constructor(response: JanusResponse) : this() {
        janus = response.janus
        sender = response.sender
        transaction = response.transaction
        // Each map is rebuilt as a new HashMap, so adding or removing keys on the copy leaves the
        // source unchanged; values inside the maps are still shared.
        data = response.data?.let { map -> HashMap(map) }
        plugindata = response.plugindata?.let { map -> HashMap(map) }
        jsep = response.jsep?.let { map -> HashMap(map) }
        error = response.error
        uplink = response.uplink
        lost = response.lost
        receiving = response.receiving
    }
}
