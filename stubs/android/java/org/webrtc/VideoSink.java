// Stand-in for org.webrtc.VideoSink (io.github.webrtc-sdk, served only with Android-only native code).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
