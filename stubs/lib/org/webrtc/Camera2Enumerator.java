// Stand-in for WebRTC's Camera2Enumerator: the plain device's cameras through the camera2 API.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {

    public Camera2Enumerator(Context context) {
    }

    /** The plain device's cameras are full camera2 devices. */
    public static boolean isSupported(Context context) {
        return true;
    }
}
