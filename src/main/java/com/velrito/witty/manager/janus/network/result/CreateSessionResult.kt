/*
 * Holds a single mutable string id, with data-class equality and copy.
 */
package com.velrito.witty.manager.janus.network.result

data class CreateSessionResult(
    var id: String
)
