// Stand-in for org.webrtc.SoftwareVideoEncoderFactory (io.github.webrtc-sdk, served only with Android-only
// native code): frames are not encoded here, they pass between tracks in this process.
package org.webrtc;

public class SoftwareVideoEncoderFactory {
}
