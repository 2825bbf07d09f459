// Stand-in for WebRTC's voiceengine.WebRtcAudioUtils: chooses WebRTC's own audio effects over the
// platform's. The choices are kept; no audio is processed here.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static volatile boolean webRtcBasedAcousticEchoCanceler;
    private static volatile boolean webRtcBasedNoiseSuppressor;
    private static volatile boolean webRtcBasedAutomaticGainControl;

    private WebRtcAudioUtils() {
    }

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        webRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        webRtcBasedNoiseSuppressor = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        webRtcBasedAutomaticGainControl = enable;
    }
}
