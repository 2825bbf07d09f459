// Stand-in for WebRTC's VideoSource: takes the capturer's frames, keeps the latest and hands them
// to the tracks made from it.
package org.webrtc;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    volatile Bitmap latestFrame;
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = frame -> {
        if (disposed) {
            return;
        }
        latestFrame = frame;
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
        latestFrame = null;
        tracks.clear();
    }
}
