// Stand-in for WebRTC's SdpObserver: told the description that createOffer/createAnswer made.
// It holds the one callback the app handles.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);
}
