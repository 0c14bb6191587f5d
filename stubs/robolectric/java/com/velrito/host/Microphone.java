/*
 * Stand-in for the phone's microphone (Robolectric's AudioRecord reads silence): what it records is a child
 * speaking up, a 220 Hz tone at about a third of full scale (some 80 dB by the device test's measure).
 */
package com.velrito.host;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone {
    private Microphone() {
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = next();
                pace(sizeInShorts);
                return sizeInShorts;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    short s = next();
                    audioData[offsetInBytes + i] = (byte) s;
                    audioData[offsetInBytes + i + 1] = (byte) (s >> 8);
                }
                pace(sizeInBytes / 2);
                return sizeInBytes;
            }

            private short next() {
                return (short) (10000 * Math.sin(2 * Math.PI * 220 * (sample++ % record.getSampleRate()) / record.getSampleRate()));
            }

            /** A read takes as long as the samples last, as on a phone. */
            private void pace(int samples) {
                try {
                    Thread.sleep(Math.max(1, samples * 1000L / Math.max(1, record.getSampleRate())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }
}
