// Stand-in for WebRTC's SurfaceViewRenderer: a video sink view. It keeps the latest frame the
// tracks give it, draws it (mirrored if asked) and hands it, scaled, to frame listeners on its
// own render thread; each listener gets one frame and is then removed.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurfaceViewRenderer extends SurfaceView {
    private final Object lock = new Object();
    // Guarded by lock.
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new LinkedHashMap<>();
    private ExecutorService renderThread;
    private Bitmap frame;
    private volatile boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Starts the render thread; the app passes no renderer events listener. */
    public void init(EglBase.Context sharedContext, Object rendererEvents) {
        synchronized (lock) {
            if (renderThread == null) {
                renderThread = Executors.newSingleThreadExecutor(r -> {
                    Thread thread = new Thread(r, "EglRenderer");
                    thread.setDaemon(true);
                    return thread;
                });
            }
        }
    }

    public void release() {
        synchronized (lock) {
            if (renderThread != null) {
                renderThread.shutdown();
                renderThread = null;
            }
            frame = null;
            frameListeners.clear();
        }
        postInvalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    /** Frames are drawn in software here; there is no hardware scaler to switch. */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void clearImage() {
        synchronized (lock) {
            frame = null;
        }
        postInvalidate();
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        synchronized (lock) {
            frameListeners.put(listener, scale);
        }
        notifyFrameListeners();
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        synchronized (lock) {
            frameListeners.remove(listener);
        }
    }

    /** A frame from a track; dropped while the renderer is not initialised. */
    void onFrame(Bitmap newFrame) {
        synchronized (lock) {
            if (renderThread == null) {
                return;
            }
            frame = newFrame;
        }
        postInvalidate();
        notifyFrameListeners();
    }

    private void notifyFrameListeners() {
        synchronized (lock) {
            if (renderThread == null || frame == null || frameListeners.isEmpty()) {
                return;
            }
            Bitmap shown = frame;
            Map<EglRenderer.FrameListener, Float> listeners = new LinkedHashMap<>(frameListeners);
            frameListeners.clear();
            renderThread.execute(() -> {
                for (Map.Entry<EglRenderer.FrameListener, Float> entry : listeners.entrySet()) {
                    float scale = entry.getValue();
                    entry.getKey().onFrame(Bitmap.createScaledBitmap(shown,
                            Math.max(1, Math.round(shown.getWidth() * scale)),
                            Math.max(1, Math.round(shown.getHeight() * scale)), true));
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap shown;
        synchronized (lock) {
            shown = frame;
        }
        if (shown == null) {
            return;
        }
        // The frame keeps its aspect ratio and is centred in the view.
        float scale = Math.min((float) getWidth() / shown.getWidth(), (float) getHeight() / shown.getHeight());
        float w = shown.getWidth() * scale;
        float h = shown.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        canvas.save();
        if (mirror) {
            canvas.scale(-1, 1, getWidth() / 2f, 0);
        }
        canvas.drawBitmap(shown, null, new RectF(left, top, left + w, top + h), null);
        canvas.restore();
    }
}
