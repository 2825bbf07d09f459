// Stand-in for WebRTC's VideoTrack: passes its source's frames to the renderers added as sinks.
// A remote track has no source here (no media arrives), so its renderers stay blank.
package org.webrtc;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    final String id;
    private final VideoSource source;
    private final List<SurfaceViewRenderer> sinks = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;

    VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** A new sink gets the latest frame at once, then every frame that follows. */
    public void addSink(SurfaceViewRenderer sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
            Bitmap frame = source != null ? source.latestFrame : null;
            if (frame != null && enabled) {
                sink.onFrame(frame);
            }
        }
    }

    public void removeSink(SurfaceViewRenderer sink) {
        sinks.remove(sink);
    }

    void onFrame(Bitmap frame) {
        if (enabled) {
            for (SurfaceViewRenderer sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}
