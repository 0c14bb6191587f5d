// Stand-in for org.webrtc.AudioTrack (io.github.webrtc-sdk, served only with Android-only native code).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
