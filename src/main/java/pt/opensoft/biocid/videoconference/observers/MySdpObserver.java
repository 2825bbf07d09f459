package pt.opensoft.biocid.videoconference.observers;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Does nothing, so that a caller overrides only the events it handles.
 */
public class MySdpObserver implements SdpObserver {

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }
}
