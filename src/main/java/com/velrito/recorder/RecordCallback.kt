/*
 * Reports a finished recording's url, or an error code and description.
 */
package com.velrito.recorder

interface RecordCallback {
    fun onSuccess(url: String)
    fun onError(code: Int, desc: String)
}
