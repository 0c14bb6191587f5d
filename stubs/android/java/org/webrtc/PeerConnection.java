// Stand-in for org.webrtc.PeerConnection (io.github.webrtc-sdk, served only with Android-only native code).
// Offers and answers are SDP made here from the local tracks and the remote description; once both sides
// are set the connection reports one loopback host candidate, connects, and hands the remote stream over.
// Media crosses only within this process: a sent video track is listed by its SSRC, and a remote video
// track whose SDP names that SSRC receives the sender's frames. A remote video track whose sender is outside
// this process (a stand-in server's peer) receives a plain grey frame twice a second instead.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    /** Video tracks being sent by any connection of this process, by SSRC. */
    private static final Map<Long, VideoTrack> SENT = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<MediaStreamTrack, Long> ssrcs = new ConcurrentHashMap<>();
    private final List<Runnable> unlinks = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean connected;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    private void post(Runnable r) {
        if (closed || factory.signalingThread.isShutdown()) return;
        factory.signalingThread.execute(() -> {
            if (!closed) r.run();
        });
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            StringBuilder sdp = header();
            String[] kinds = {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};
            String[] receive = {"OfferToReceiveAudio", "OfferToReceiveVideo"};
            int mid = 0;
            for (int i = 0; i < kinds.length; i++) {
                boolean send = localTrack(kinds[i]) != null;
                boolean recv = "true".equals(constraints == null ? null : constraints.get(receive[i]));
                if (send || recv) mLine(sdp, kinds[i], mid++, send, recv, "actpass");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer");
                return;
            }
            StringBuilder sdp = header();
            int mid = 0;
            for (Media m : parse(remote.description)) {
                boolean send = localTrack(m.kind) != null && m.receives();
                mLine(sdp, m.kind, mid++, send, m.sends(), "active");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            local = sdp;
            for (Media m : parse(sdp.description)) {
                MediaStreamTrack track = localTrack(m.kind);
                if (m.ssrc != null && track instanceof VideoTrack) SENT.put(m.ssrc, (VideoTrack) track);
            }
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Only the opening v=0 is checked here, whereas WebRTC parses the whole description
            // and fails on any malformed line.
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("invalid session description");
                return;
            }
            remote = sdp;
            sdpObserver.onSetSuccess();
            connect();
        });
    }

    private void connect() {
        if (connected || local == null || remote == null) return;
        connected = true;
        // Only the final states are reported here, once both descriptions are set, while WebRTC
        // also reports HAVE_LOCAL_OFFER or HAVE_REMOTE_OFFER, CHECKING and CONNECTING on the way.
        observer.onSignalingChange(SignalingState.STABLE);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        MediaStream stream = null;
        for (Media m : parse(remote.description)) {
            if (!m.sends()) continue;
            if (stream == null) stream = new MediaStream(m.stream != null ? m.stream : "remote");
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(m.kind)) {
                stream.addTrack(new AudioTrack(m.track != null ? m.track : "audio" + m.ssrc));
            } else if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(m.kind)) {
                VideoTrack track = new VideoTrack(m.track != null ? m.track : "video" + m.ssrc);
                stream.addTrack(track);
                VideoTrack sender = m.ssrc == null ? null : SENT.get(m.ssrc);
                if (sender != null) {
                    VideoSink link = track::deliver;
                    sender.addSink(link);
                    unlinks.add(() -> sender.removeSink(link));
                } else {
                    java.util.Timer timer = new java.util.Timer("RemoteVideo", true);
                    JavaI420Buffer grey = JavaI420Buffer.allocate(64, 48);
                    for (int i = 0; i < 64 * 48; i++) grey.getDataY().put(i, (byte) 120);
                    timer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            track.deliver(new VideoFrame(grey, 0, System.nanoTime()));
                        }
                    }, 0, 500);
                    unlinks.add(timer::cancel);
                }
            }
        }
        // onAddTrack is never called here, while WebRTC also reports each remote track through it.
        if (stream != null) observer.onAddStream(stream);
    }

    public void dispose() {
        closed = true;
        SENT.values().removeIf(track -> ssrcs.containsKey(track));
        for (Runnable unlink : unlinks) unlink.run();
        unlinks.clear();
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream s : localStreams) {
            List<? extends MediaStreamTrack> tracks = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? s.audioTracks : s.videoTracks;
            if (!tracks.isEmpty()) return tracks.get(0);
        }
        return null;
    }

    private String streamOf(MediaStreamTrack track) {
        for (MediaStream s : localStreams) if (s.audioTracks.contains(track) || s.videoTracks.contains(track)) return s.getId();
        return "-";
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(Math.abs(RANDOM.nextLong()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void mLine(StringBuilder sdp, String kind, int mid, boolean send, boolean recv, String setup) {
        boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind);
        // Each section here gets one codec and no DTLS fingerprint, whereas WebRTC's descriptions
        // list every supported codec along with a fingerprint.
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n")
                .append("a=ice-ufrag:").append(Integer.toHexString(RANDOM.nextInt())).append("\r\n")
                .append("a=ice-pwd:").append(Long.toHexString(RANDOM.nextLong())).append("\r\n")
                .append("a=setup:").append(setup).append("\r\na=rtcp-mux\r\n")
                .append("a=").append(send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive")).append("\r\n")
                .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        if (send) {
            MediaStreamTrack track = localTrack(kind);
            Long ssrc = ssrcs.get(track);
            if (ssrc == null) {
                ssrc = (long) (RANDOM.nextInt() & 0x7fffffff);
                ssrcs.put(track, ssrc);
            }
            sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(streamOf(track)).append(' ').append(track.id()).append("\r\n");
        }
    }

    /** One m= section of an SDP. */
    private static class Media {
        String kind;
        String direction = "sendrecv";
        Long ssrc;
        String stream;
        String track;

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static List<Media> parse(String sdp) {
        List<Media> out = new ArrayList<>();
        Media m = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                m = new Media();
                m.kind = line.substring(2).split(" ")[0];
                out.add(m);
            } else if (m == null) {
                continue;
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                m.direction = line.substring(2);
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] parts = line.substring(7).split(" ");
                try {
                    m.ssrc = Long.parseLong(parts[0]);
                } catch (NumberFormatException ignored) {
                }
                m.stream = parts[1].substring(5);
                if (parts.length > 2) m.track = parts[2];
            }
        }
        return out;
    }
}
