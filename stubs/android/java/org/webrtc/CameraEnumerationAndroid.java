// Stand-in for org.webrtc.CameraEnumerationAndroid (io.github.webrtc-sdk, served only with Android-only native code).
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
