// Stand-in for WebRTC's AudioTrack: a named audio track. No audio flows here, so switching it on
// or off changes nothing; its id goes into the SDP.
package org.webrtc;

public class AudioTrack {
    final String id;

    AudioTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        return true;
    }
}
