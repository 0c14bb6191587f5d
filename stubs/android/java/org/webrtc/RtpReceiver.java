// Stand-in for org.webrtc.RtpReceiver (io.github.webrtc-sdk, served only with Android-only native code):
// named by PeerConnection.Observer only.
package org.webrtc;

public class RtpReceiver {
}
