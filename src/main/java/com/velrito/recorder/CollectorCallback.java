/*
 * Receives sample buffers with the byte count read, the collector's audio setup, and errors.
 */
package com.velrito.recorder;

import java.nio.ByteBuffer;

public interface CollectorCallback {
    void onSamplesReady(ByteBuffer buffer, int read);
    void onAudioCollectorInit(int sample_rate, int nb_channels, int sample_format);
    void onAudioCollectorError(Exception e);
}
