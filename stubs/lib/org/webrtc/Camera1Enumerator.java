// Stand-in for WebRTC's Camera1Enumerator: the plain device's cameras through the old camera API.
// Frames are bitmaps here, so capturing to a texture or not makes no difference.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }
}
