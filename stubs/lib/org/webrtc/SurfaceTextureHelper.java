// Stand-in for WebRTC's SurfaceTextureHelper: the thread on which a capturer delivers frames.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurfaceTextureHelper {
    final ExecutorService thread;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Ignores sharedContext; WebRTC's create builds an EGL context sharing it.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        thread.shutdown();
    }
}
