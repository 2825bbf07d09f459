// Stand-in for WebRTC's CameraVideoCapturer: a plain camera. From startCapture until stopCapture
// or dispose it streams frames at the asked rate (of main-looper time) on the helper's thread. Its
// scene is the image file named by the system property "camera.image" (a plain grey frame of the
// asked size without one), read again whenever the property or the file changes; sinks show the
// latest frame.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class CameraVideoCapturer implements VideoCapturer {
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    /** The running capture; a new start or a stop ends the one before. */
    private volatile Object capture;
    private String sceneSeen;
    private Bitmap frame;

    CameraVideoCapturer() {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        helper = surfaceTextureHelper;
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (helper == null) {
            throw new IllegalStateException("startCapture called before initialize");
        }
        Object mine = new Object();
        capture = mine;
        CapturerObserver target = observer;
        ExecutorService thread = helper.thread;
        // Frames are paced by main-looper time, as the CameraX stand-in paces its analysis.
        Handler clock = new Handler(Looper.getMainLooper());
        clock.post(new Runnable() {
            @Override
            public void run() {
                if (capture != mine) {
                    return;
                }
                thread.execute(() -> {
                    Bitmap frame = readFrame(width, height);
                    if (capture == mine) {
                        target.onFrameCaptured(frame);
                    }
                });
                clock.postDelayed(this, 1000 / Math.max(1, framerate));
            }
        });
    }

    @Override
    public void stopCapture() {
        capture = null;
    }

    @Override
    public void dispose() {
        capture = null;
    }

    /** The scene's frame, decoded again only when the property or the file has changed. */
    private synchronized Bitmap readFrame(int width, int height) {
        String path = System.getProperty("camera.image");
        String scene = path + ":" + (path == null ? 0 : new File(path).lastModified()) + ":" + width + "x" + height;
        if (!scene.equals(sceneSeen)) {
            frame = path != null ? BitmapFactory.decodeFile(path) : null;
            if (frame == null) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
            }
            sceneSeen = scene;
        }
        return frame;
    }
}
