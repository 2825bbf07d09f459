// Stand-in for WebRTC's CameraEnumerator: the cameras of the plain device, "0" facing back and
// "1" facing front, both served by the plain camera capturer.
package org.webrtc;

public interface CameraEnumerator {

    default String[] getDeviceNames() {
        return new String[]{"0", "1"};
    }

    default boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    default boolean isBackFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    /** Null for a name the device does not have; the app passes no camera events handler. */
    default CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return isFrontFacing(deviceName) || isBackFacing(deviceName) ? new CameraVideoCapturer() : null;
    }
}
