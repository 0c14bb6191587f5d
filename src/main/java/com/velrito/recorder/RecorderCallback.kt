/*
 * Recorder events: camera opened, closed or failed, audio setup failure, record result and low
 * quality.
 */
package com.velrito.recorder

import android.util.Size

interface RecorderCallback {
    fun onCameraError(e: Throwable)
    fun onCameraOpened()
    fun onCameraClosed()
    fun onAudioInitializeError(e: Throwable)
    fun onRecordSuccess(path: String?)
    fun onRecordError(e: Throwable)
    fun onLowQuality(size: Size);
}
