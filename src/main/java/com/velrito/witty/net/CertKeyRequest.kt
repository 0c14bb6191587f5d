/*
 * Device and app details sent as the JSON body when CertProvider asks for the certificate key.
 * Each value is read once, at the moment the object is created.
 */
package com.velrito.witty.net

import android.os.Build
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getAppVersionName
import com.velrito.witty.common.ext.getTrueTime
import java.util.Date

internal class CertKeyRequest {
    val appVersion = getAppVersionName(appContext)
    val osVersion = Build.VERSION.RELEASE
    val appId = "witty"
    val timestamp = getTrueTime(Date())
    val platform = "android"
}
