/*
 * Base for audio sources that report to a CollectorCallback given at construction. Subclasses
 * define the start, stop, initialize and release steps.
 */
package com.velrito.recorder;

public abstract class AudioCollector {
    protected CollectorCallback callback = null;
    public AudioCollector(CollectorCallback callback){
        this.callback = callback;
    }

    public abstract void start();
    public abstract void stop();
    public abstract void initialize();
    public abstract void release();
}
