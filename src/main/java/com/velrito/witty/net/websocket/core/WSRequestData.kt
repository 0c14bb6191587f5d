/*
 * Open, empty base type for the request bodies WSRequest serializes.
 */
package com.velrito.witty.net.websocket.core

open class WSRequestData
