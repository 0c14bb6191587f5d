/*
 * Creates WebRTC capturers as CameraXCapture instances that carry the constructor's profile value.
 * It reports only the capture formats that are no larger than 1080 on either side.
 */
package com.velrito.webrtc_extension

import android.content.Context

import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraVideoCapturer

class CameraXEnumerator(
        private val context: Context,
        private val profile: Float
) : Camera2Enumerator(context) {

    override fun createCapturer(deviceName: String?, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? {
        // A null device name yields null rather than a capturer.
        deviceName ?: return null
        return CameraXCapture(context, deviceName, eventsHandler, profile)
    }

    override fun getSupportedFormats(deviceName: String?): List<CameraEnumerationAndroid.CaptureFormat>? {
        val supportedFormats = super.getSupportedFormats(deviceName)
        return supportedFormats?.let { all ->
            val filtered = arrayListOf<CameraEnumerationAndroid.CaptureFormat>()
            for (format in all) {
                // Both dimensions are checked, so 1280x720 is dropped while 720x480 is kept.
                if (format.width <= 1080 && format.height <= 1080) {
                    filtered.add(format)
                }
            }
            filtered
        }
    }

}
