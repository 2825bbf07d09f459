// Stand-in for WebRTC's CapturerObserver: where a capturer delivers its frames (a Bitmap here).
package org.webrtc;

import android.graphics.Bitmap;

public interface CapturerObserver {
    void onFrameCaptured(Bitmap frame);
}
