/*
 * Header plus typed content; the empty constructor uses a default header.
 */
package com.velrito.witty.net.websocket

class WSMessageBody<T>(private var prop: WSBodyProp, private var content: T?) {
    constructor() : this(WSBodyProp(), null)
}
