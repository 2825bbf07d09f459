// Stand-in for WebRTC's CameraVideoCapturer: a plain camera. On start it captures one still
// frame, read from the image file named by the system property "camera.image" (a plain grey
// frame of the asked size without one), and delivers it on the helper's thread; sinks keep
// showing that latest frame.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class CameraVideoCapturer implements VideoCapturer {
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private volatile boolean capturing;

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
        capturing = true;
        CapturerObserver target = observer;
        helper.thread.execute(() -> {
            Bitmap frame = readFrame(width, height);
            if (capturing) {
                target.onFrameCaptured(frame);
            }
        });
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        capturing = false;
    }

    private static Bitmap readFrame(int width, int height) {
        String path = System.getProperty("camera.image");
        Bitmap frame = path != null ? BitmapFactory.decodeFile(path) : null;
        if (frame == null) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
        }
        return frame;
    }
}
