/*
 * Builds a sync body with optional coordinates, the platform fixed to android, and the app version
 * name read when constructed.
 */
package com.velrito.witty.net.http.request

import com.velrito.witty.common.ext.getAppContext
import com.velrito.witty.common.ext.getAppVersionName

class SyncParameter(c: List<Double>? = null) {
    var coordinates: List<Double>? = c
    var platform:String = "android"
    var appVersion:String = getAppContext().getAppVersionName()
}
