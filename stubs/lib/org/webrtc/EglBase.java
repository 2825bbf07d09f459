// Stand-in for WebRTC's EglBase: the shared rendering context. There is no GL here: renderers
// and capturers only pass the context along.
package org.webrtc;

public class EglBase {
    private final Context context = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** No surface is ever current on a thread here. */
    public void detachCurrent() {
    }

    /** Holds no GL resources to free. */
    public void release() {
    }

    public static class Context {
        private Context() {
        }
    }
}
