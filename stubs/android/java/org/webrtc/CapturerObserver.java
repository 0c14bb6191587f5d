// Stand-in for org.webrtc.CapturerObserver (io.github.webrtc-sdk, served only with Android-only native code).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
