// Stand-in for org.webrtc.AudioSource (io.github.webrtc-sdk, served only with Android-only native code).
package org.webrtc;

public class AudioSource {
    private final Runnable onDispose;

    AudioSource(Runnable onDispose) {
        this.onDispose = onDispose;
    }

    public void dispose() {
        onDispose.run();
    }
}
