// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (io.github.webrtc-sdk, served only with Android-only
// native code): records the microphone through AudioRecord, 10 ms at a time, and hands each chunk to the
// samples callback while a call's audio source is alive.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class JavaAudioDeviceModule {
    /**
     * A fixed 48 kHz in this stub, unlike the library, whose builder starts from the device's rate
     * and lets setSampleRate change it.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() { return audioFormat; }
        public int getChannelCount() { return channelCount; }
        public int getSampleRate() { return sampleRate; }
        public byte[] getData() { return data; }
    }

    public static class Builder {
        private SamplesReadyCallback callback;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setAudioFormat(int audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(callback, audioFormat);
        }
    }

    /**
     * The context is ignored in this stub, unlike the library, whose builder uses it to reach the
     * system audio services.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    private final SamplesReadyCallback callback;
    private final int audioFormat;
    private Thread thread;
    private volatile boolean recording;

    private JavaAudioDeviceModule(SamplesReadyCallback callback, int audioFormat) {
        this.callback = callback;
        this.audioFormat = audioFormat;
    }

    /** Called by the factory when a call's audio source is made. */
    public synchronized void startRecording() {
        if (thread != null) return;
        recording = true;
        thread = new Thread(this::record, "AudioRecordThread");
        thread.start();
    }

    public synchronized void stopRecording() {
        recording = false;
        thread = null;
    }

    private void record() {
        int bytesPerSample = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        int chunk = SAMPLE_RATE / 100 * CHANNELS * bytesPerSample;
        AudioRecord record;
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, audioFormat);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, audioFormat, Math.max(min, chunk * 2));
            record.startRecording();
        } catch (Exception e) {
            recording = false;
            return;
        }
        byte[] buffer = new byte[chunk];
        long next = System.nanoTime();
        while (recording) {
            int read = record.read(buffer, 0, chunk);
            if (read > 0 && callback != null) {
                byte[] data = new byte[read];
                System.arraycopy(buffer, 0, data, 0, read);
                callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(audioFormat, CHANNELS, SAMPLE_RATE, data));
            }
            // Keeps to the real-time pace of 10 ms per chunk, whatever the source returns.
            next += 10_000_000L;
            long wait = (next - System.nanoTime()) / 1_000_000L;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        record.stop();
        record.release();
    }
}
