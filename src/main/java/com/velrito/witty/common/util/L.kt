/*
 * Logging front over android.util.Log. Logging is on until init() runs, so messages logged before
 * init() are always written.
 */
package com.velrito.witty.common.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * App log: writes through android.util.Log while the app is debuggable.
 */
object L {
    private const val DEFAULT_TAG = "Witty"

    private var enabled = true

    fun init(context: Context) {
        // A build without the debuggable flag gives 0 here and turns every level off.
        enabled = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun d(tag: String = DEFAULT_TAG, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun i(tag: String = DEFAULT_TAG, msg: String) {
        if (enabled) Log.i(tag, msg)
    }

    fun w(tag: String = DEFAULT_TAG, msg: String) {
        if (enabled) Log.w(tag, msg)
    }

    fun e(tag: String = DEFAULT_TAG, msg: String, tr: Throwable? = null) {
        if (enabled) Log.e(tag, msg, tr)
    }
}
