// Stand-in for org.webrtc.SdpObserver (io.github.webrtc-sdk, served only with Android-only native code).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
