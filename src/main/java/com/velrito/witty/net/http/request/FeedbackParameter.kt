/*
 * User feedback payload that fills its app and device fields when constructed.
 */
package com.velrito.witty.net.http.request

import android.os.Build
import com.velrito.witty.common.ext.getAppContext
import com.velrito.witty.common.ext.getAppVersionName

/**
 * 用户反馈
 */

class FeedbackParameter {
    var contact: String? = null
    var content: String? = null
    var images: List<String>? = null
    var name: String = "witty"
    /**
     * Computed per instance at construction, through getAppContext, like the Build fields below.
     */
    var version: String =  getAppVersionName(getAppContext())
    /**
     * API level as a decimal string, so level 33 becomes "33".
     */
    var osVersion: String = Build.VERSION.SDK_INT.toString()
    var release: String? = Build.VERSION.RELEASE
    /**
     * Manufacturer and model joined by one space.
     */
    var model: String =  "${Build.MANUFACTURER} ${Build.MODEL}"

    var platform: Int = 1
}
