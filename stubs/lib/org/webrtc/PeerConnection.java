// Stand-in for WebRTC's PeerConnection, as in the patched build the app uses (it also carries the
// peer's slot and user id: getPos/setPos, getUserIdInterveniente/setUserIdInterveniente). No
// media or network runs here: offers and answers are SDP texts made from the connection's own
// local streams and tracks, descriptions and candidates are kept, setting the first local
// description (or one after an ICE restart) yields one host candidate, and a remote description
// that names a stream reports it once as a remote stream with a video track. Work and callbacks
// run in call order on the factory's signaling thread.
package org.webrtc;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final SecureRandom RANDOM = new SecureRandom();
    // "a=msid:stream track" and the older "a=ssrc:N msid:stream track".
    private static final Pattern MSID = Pattern.compile("^a=(?:ssrc:\\d+ )?msid:(\\S+)(?: (\\S+))?");

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    // Touched only on the signaling thread.
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion;
    private String iceUfrag;
    private String icePwd;
    private boolean candidateGathered;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private volatile boolean closed;
    private volatile int pos;
    private volatile String userIdInterveniente;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
        newIceCredentials();
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getUserIdInterveniente() {
        return userIdInterveniente;
    }

    public void setUserIdInterveniente(String userIdInterveniente) {
        this.userIdInterveniente = userIdInterveniente;
    }

    public boolean addStream(MediaStream stream) {
        run(() -> {
            if (!localStreams.contains(stream)) {
                localStreams.add(stream);
            }
        });
        return true;
    }

    public void removeStream(MediaStream stream) {
        run(() -> localStreams.remove(stream));
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            if ("true".equals(constraints.get("IceRestart"))) {
                newIceCredentials();
            }
            List<Section> sections = new ArrayList<>();
            for (String kind : new String[]{"audio", "video"}) {
                boolean send = sends(kind);
                String offerToReceive = constraints.get("audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                // Without the constraint a side receives what it sends.
                boolean receive = offerToReceive != null ? Boolean.parseBoolean(offerToReceive) : send;
                if (send || receive) {
                    sections.add(new Section(kind, String.valueOf(sections.size()), direction(send, receive)));
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, "actpass")));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            // With no remote offer this stub only logs and never calls the observer, where WebRTC
            // reports the failure through onCreateFailure.
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                Log.e(TAG, "createAnswer: there is no remote offer to answer");
                return;
            }
            // The answer has the offer's media sections, in its order and with its mids.
            List<Section> sections = new ArrayList<>();
            for (Section offered : parse(remoteDescription.description)) {
                if ("audio".equals(offered.kind) || "video".equals(offered.kind)) {
                    boolean send = sends(offered.kind) && offered.direction.matches("sendrecv|recvonly");
                    boolean receive = offered.direction.matches("sendrecv|sendonly");
                    sections.add(new Section(offered.kind, offered.mid, direction(send, receive)));
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            // Any description is taken without parsing or a state check, and sdpObserver is never
            // called; WebRTC checks both and reports onSetSuccess or onSetFailure.
            localDescription = description;
            if (!candidateGathered) {
                candidateGathered = true;
                // One UDP host candidate on loopback for the first media section (all media is
                // bundled on it).
                int port = 49152 + RANDOM.nextInt(16384);
                // The candidate's mid is always "0", whatever mid the description's first section
                // has; WebRTC ties each candidate to its section's own mid.
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + (RANDOM.nextInt(Integer.MAX_VALUE))
                        + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + iceUfrag));
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            // As on the local side, there is no validation and no onSetSuccess or onSetFailure
            // here.
            remoteDescription = description;
            Map<String, MediaStream> named = new LinkedHashMap<>();
            boolean videoSent = false;
            for (Section section : parse(description.description)) {
                boolean sent = section.direction.matches("sendrecv|sendonly");
                videoSent |= sent && "video".equals(section.kind);
                for (String[] msid : section.msids) {
                    // "-" names no stream.
                    if (!sent || "-".equals(msid[0]) || remoteStreams.containsKey(msid[0])) {
                        continue;
                    }
                    MediaStream stream = named.get(msid[0]);
                    if (stream == null) {
                        stream = new MediaStream(msid[0]);
                        named.put(msid[0], stream);
                    }
                    String trackId = msid[1] != null ? msid[1] : msid[0] + "-" + section.kind;
                    if ("video".equals(section.kind)) {
                        stream.addTrack(new VideoTrack(trackId, null));
                    } else if ("audio".equals(section.kind)) {
                        stream.addTrack(new AudioTrack(trackId));
                    }
                }
            }
            for (String id : sessionStreams(description.description)) {
                if (!remoteStreams.containsKey(id) && !named.containsKey(id)) {
                    named.put(id, new MediaStream(id));
                }
            }
            for (MediaStream stream : named.values()) {
                // A stream named without its video track still shows the peer's video.
                if (stream.videoTracks.isEmpty() && videoSent) {
                    stream.addTrack(new VideoTrack(stream.id + "-video", null));
                }
                // A stream once reported stays even when a later description drops it; WebRTC in
                // Plan B reports that with onRemoveStream.
                remoteStreams.put(stream.id, stream);
                observer.onAddStream(stream);
            }
        });
    }

    public void addIceCandidate(IceCandidate candidate) {
        // Only stored: no connectivity checks run on it, and it is taken even before any remote
        // description, which WebRTC refuses.
        run(() -> remoteCandidates.add(candidate));
    }

    public void close() {
        // Later calls see closed at once, but the lists are cleared later on the signaling thread,
        // unlike WebRTC's synchronous close, which also reports the state changes.
        closed = true;
        factory.signalingThread.execute(() -> {
            localStreams.clear();
            remoteStreams.clear();
            remoteCandidates.clear();
        });
    }

    /** Runs the work on the signaling thread; nothing is done or reported after close. */
    private void run(Runnable work) {
        // After close, calls are dropped with no callback; WebRTC fails createOffer and
        // createAnswer through onCreateFailure.
        factory.signalingThread.execute(() -> {
            if (!closed) {
                work.run();
            }
        });
    }

    private void newIceCredentials() {
        iceUfrag = randomToken(4);
        icePwd = randomToken(24);
        candidateGathered = false;
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    private boolean sends(String kind) {
        for (MediaStream stream : localStreams) {
            if (!("audio".equals(kind) ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private String write(List<Section> sections, String setup) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\nt=0 0\r\n");
        if (config.bundlePolicy == BundlePolicy.MAXBUNDLE && !sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                sdp.append(' ').append(section.mid);
            }
            sdp.append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.id);
        }
        sdp.append("\r\n");
        for (Section section : sections) {
            boolean audio = "audio".equals(section.kind);
            List<String> codecs = audio ? Collections.singletonList("opus") : factory.videoCodecs;
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF");
            for (int i = 0; i < codecs.size(); i++) {
                sdp.append(' ').append(audio ? 111 : 96 + i);
            }
            sdp.append("\r\nc=IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=setup:").append(setup).append("\r\na=mid:").append(section.mid).append("\r\n");
            sdp.append("a=").append(section.direction).append("\r\n");
            if (config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE) {
                sdp.append("a=rtcp-mux\r\n");
            }
            for (int i = 0; i < codecs.size(); i++) {
                if (audio) {
                    sdp.append("a=rtpmap:111 opus/48000/2\r\n");
                } else {
                    String[] codec = codecs.get(i).split("/");
                    sdp.append("a=rtpmap:").append(96 + i).append(' ').append(codec[0]).append("/90000\r\n");
                    if (codec.length > 1) {
                        sdp.append("a=fmtp:").append(96 + i).append(" level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=")
                                .append(codec[1]).append("\r\n");
                    }
                }
            }
            if (section.direction.startsWith("send")) {
                for (MediaStream stream : localStreams) {
                    if (audio) {
                        for (AudioTrack track : stream.audioTracks) {
                            sdp.append("a=msid:").append(stream.id).append(' ').append(track.id).append("\r\n");
                        }
                    } else {
                        for (VideoTrack track : stream.videoTracks) {
                            sdp.append("a=msid:").append(stream.id).append(' ').append(track.id).append("\r\n");
                        }
                    }
                }
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section(line.substring(2).split(" ")[0], String.valueOf(sections.size()), "sendrecv");
                sections.add(current);
            } else if (current != null) {
                Matcher msid = MSID.matcher(line);
                if (line.startsWith("a=mid:")) {
                    current.mid = line.substring(6).trim();
                } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    current.direction = line.substring(2);
                } else if (msid.find()) {
                    current.msids.add(new String[]{msid.group(1), msid.group(2)});
                }
            }
        }
        return sections;
    }

    /** The stream ids of the session-level "a=msid-semantic: WMS ..." line. */
    private static List<String> sessionStreams(String sdp) {
        List<String> ids = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                break;
            }
            if (line.startsWith("a=msid-semantic:")) {
                String[] tokens = line.substring(16).trim().split("\\s+");
                for (int i = 1; i < tokens.length; i++) {
                    if (!tokens[i].equals("*")) {
                        ids.add(tokens[i]);
                    }
                }
            }
        }
        return ids;
    }

    /** One media section: its kind, mid, direction and the (stream, track) ids it names. */
    private static class Section {
        final String kind;
        String mid;
        String direction;
        final List<String[]> msids = new ArrayList<>();

        Section(String kind, String mid, String direction) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    public static class IceServer {
        final String uri;
        final String username;
        final String password;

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
                if (uri == null) {
                    throw new IllegalArgumentException("uri == null");
                }
                return new IceServer(uri, username, password);
            }
        }
    }

    /**
     * A connection's settings. Only host candidates on loopback are gathered here, so the ICE
     * servers, TCP and gathering policies and the key type have nothing to act on; bundling and
     * RTCP multiplexing show in the SDP.
     */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        /**
         * Null unless set, and then the SDP carries no BUNDLE group; WebRTC's default is BALANCED.
         */
        public BundlePolicy bundlePolicy;
        /**
         * Null unless set, and then no a=rtcp-mux line is written; WebRTC's default is REQUIRE.
         */
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }
}
