// Stand-in for org.webrtc.DataChannel (io.github.webrtc-sdk, served only with Android-only native code):
// named by PeerConnection.Observer only; no data channel is ever opened.
package org.webrtc;

public class DataChannel {
}
