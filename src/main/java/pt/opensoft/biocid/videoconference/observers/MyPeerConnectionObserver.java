package pt.opensoft.biocid.videoconference.observers;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Does nothing, so that a caller overrides only the events it handles.
 */
public class MyPeerConnectionObserver implements PeerConnection.Observer {

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }
}
