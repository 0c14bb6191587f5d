/*
 * A batch of raw JSON packages that all share one intent code.
 */
package com.velrito.witty.net.websocket

import com.google.gson.JsonObject

import java.util.ArrayList

class WSIntentPackage {
    var intent: Int = -1
    var pkg = ArrayList<JsonObject>()
}
