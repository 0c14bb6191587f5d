/*
 * Captures microphone PCM through AudioRecord and passes it to the callback. initialize() builds
 * the recorder and reports encoding, sample rate and channel count, or an error. start() begins
 * recording and starts a reader thread that reads 20 ms chunks at real-time pace. stop() ends the
 * thread and the recording, and release() frees the recorder. start() does nothing unless
 * initialize() succeeded. The public methods synchronize on the instance, while the reader thread
 * only shares the volatile running flag.
 */
package com.velrito.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * Collects PCM from the microphone. initialize() reports the format at once; between start() and
 * stop() a reader thread hands each chunk read to the callback.
 */
public class MicAudioCollector extends AudioCollector {

    private final int format;
    private final int sampleRate;
    private final int channelConfig;
    private AudioRecord record;
    private Thread reader;
    private volatile boolean running = false;

    public MicAudioCollector(CollectorCallback callback, int format, int sampleRate, int channelConfig) {
        super(callback);
        this.format = format;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
    }

    @Override
    public synchronized void initialize() {
        if (record != null) return;
        try {
            int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, format);
            int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            // AudioRecord takes whole frames only (e.g. 4 bytes for stereo 16 bit)
            int frame = channels * (format == AudioFormat.ENCODING_PCM_8BIT ? 1 : format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
            // The buffer is at least 4096 bytes, rounded up to whole frames: a minimum of 5001
            // with 4-byte stereo frames gives (5001 + 3) / 4 * 4 = 5004. A negative error from
            // getMinBufferSize also ends up as 4096.
            int buffer = (Math.max(size, 4096) + frame - 1) / frame * frame;
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, format, buffer);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                // Freed before throwing so the native recorder is not kept. The catch then clears
                // the field, so a later initialize() can try again.
                record.release();
                throw new IllegalStateException("AudioRecord not initialized");
            }
            callback.onAudioCollectorInit(format, sampleRate, channels);
        } catch (Exception e) {
            record = null;
            callback.onAudioCollectorError(e);
        }
    }

    @Override
    public synchronized void start() {
        // Does nothing when initialize() failed or the thread is already running.
        if (record == null || running) return;
        try {
            record.startRecording();
        } catch (Exception e) {
            callback.onAudioCollectorError(e);
            return;
        }
        running = true;
        // The thread keeps this local reference, so it does not depend on the field that release()
        // later clears.
        final AudioRecord source = record;
        reader = new Thread(() -> {
            // 20 ms of audio per read.
            int bytes = sampleRate / 50 * (channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1)
                    * (format == AudioFormat.ENCODING_PCM_8BIT ? 1 : format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
            // For 44100 Hz stereo 16 bit, 44100 / 50 * 2 * 2 = 3528 bytes per read.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
            long next = System.nanoTime();
            while (running) {
                buffer.clear();
                int read = source.read(buffer, bytes);
                if (read > 0) {
                    callback.onSamplesReady(buffer, read);
                } else if (read < 0) {
                    callback.onAudioCollectorError(new IllegalStateException("AudioRecord read " + read));
                    break;
                }
                // Keeps to real time whatever the source returns.
                next += 20_000_000L;
                // The deadline moves 20 ms per pass, however long the read took. If a read
                // returned after 5 ms, the loop sleeps about 15 ms. When it falls behind, it skips
                // the sleep until it catches up.
                long wait = (next - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "MicAudioCollector");
        reader.start();
    }

    @Override
    public synchronized void stop() {
        // The loop sees the cleared flag after its current read or sleep. join waits at most 500
        // ms for it.
        running = false;
        if (reader != null) {
            try {
                reader.join(500);
            } catch (InterruptedException ignored) {
            }
            reader = null;
        }
        if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
    }

    @Override
    public synchronized void release() {
        // Stops the thread and the recording before the recorder is freed.
        stop();
        if (record != null) {
            record.release();
            record = null;
        }
    }
}
