// Stand-in for WebRTC's PeerConnectionDependencies: what a new connection needs besides its
// configuration, here its observer.
package org.webrtc;

public class PeerConnectionDependencies {
    final PeerConnection.Observer observer;

    private PeerConnectionDependencies(PeerConnection.Observer observer) {
        this.observer = observer;
    }

    public static Builder builder(PeerConnection.Observer observer) {
        return new Builder(observer);
    }

    public static class Builder {
        private final PeerConnection.Observer observer;

        private Builder(PeerConnection.Observer observer) {
            this.observer = observer;
        }

        public PeerConnectionDependencies createPeerConnectionDependencies() {
            return new PeerConnectionDependencies(observer);
        }
    }
}
