// Stand-in for org.webrtc.DefaultVideoDecoderFactory (io.github.webrtc-sdk, served only with Android-only
// native code): frames are not decoded here, they pass between tracks in this process.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
