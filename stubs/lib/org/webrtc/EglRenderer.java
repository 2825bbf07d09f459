// Stand-in for WebRTC's EglRenderer: only its frame listener, which SurfaceViewRenderer calls.
package org.webrtc;

import android.graphics.Bitmap;

public final class EglRenderer {

    private EglRenderer() {
    }

    /** Called once, on the renderer's thread, with the frame shown. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
