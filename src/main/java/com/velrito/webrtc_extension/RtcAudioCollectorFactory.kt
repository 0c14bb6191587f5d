/*
 * Supplies the recorder with RtcAudioCollector instances, each wrapping the callback it is given.
 */
package com.velrito.webrtc_extension

import com.velrito.recorder.AudioCollector
import com.velrito.recorder.AudioCollectorFactory
import com.velrito.recorder.CollectorCallback

class RtcAudioCollectorFactory : AudioCollectorFactory {
    override fun createAudioCollector(callback: CollectorCallback): AudioCollector = RtcAudioCollector(callback)
}
