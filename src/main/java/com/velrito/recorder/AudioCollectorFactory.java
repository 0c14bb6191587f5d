/*
 * Creates an AudioCollector bound to the given callback.
 */
package com.velrito.recorder;

public interface AudioCollectorFactory {
    AudioCollector createAudioCollector(CollectorCallback callback);
}
