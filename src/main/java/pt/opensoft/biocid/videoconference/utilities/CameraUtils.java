/*
 * Picks a WebRTC camera capturer by facing direction, and reports whether the Camera2 API is
 * available before a Camera2Enumerator is used.
 */
package pt.opensoft.biocid.videoconference.utilities;

import android.content.Context;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;

public class CameraUtils {

    private CameraUtils() {
    }

    /**
     * Devices are tried in enumerator order: with useFrontCamera false and devices [front, back],
     * a capturer is created for the front device but skipped, and the back one is returned.
     * Returns null when no device matches or the list is empty.
     */
    public static CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator, boolean useFrontCamera) {
        final String[] deviceNames = enumerator.getDeviceNames();
        for (final String deviceName: deviceNames) {
            final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName,null);

            if (videoCapturer != null &&
                    ((useFrontCamera && enumerator.isFrontFacing(deviceName)) ||
                    (!useFrontCamera && enumerator.isBackFacing(deviceName)))) {
                return videoCapturer;
            }
        }
        return null;
    }

    public static boolean supportsCamera2(Context context) {
        return Camera2Enumerator.isSupported(context);
    }
}
