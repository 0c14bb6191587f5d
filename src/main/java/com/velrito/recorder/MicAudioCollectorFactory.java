/*
 * Stores the format, sample rate and channel settings once. For each callback passed in, it builds
 * a new MicAudioCollector with those settings, so every collector it creates uses the same audio
 * configuration.
 */
package com.velrito.recorder;

public class MicAudioCollectorFactory implements AudioCollectorFactory {

    private int format;
    private int sampleRate;
    private int channelConfig;

    public MicAudioCollectorFactory(int format, int sampleRate, int channelConfig){
        this.format = format;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
    }

    @Override
    public AudioCollector createAudioCollector(CollectorCallback callback) {
        return new MicAudioCollector(callback, format, sampleRate, channelConfig);
    }
}
