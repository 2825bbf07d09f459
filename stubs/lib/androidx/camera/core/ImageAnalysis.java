/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the analysis use case. While
 * bound and started it takes a sensor frame every FRAME_INTERVAL_MS of main-looper time and hands
 * it, as YUV_420_888, to the analyzer on the analyzer's executor. As in alpha06, the frame is
 * closed once analyze returns, and a frame that comes while the analyzer is still busy is dropped
 * (ACQUIRE_LATEST_IMAGE).
 */
package androidx.camera.core;

import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    /** Frames are spaced in looper time, so idling the main looper never loops without end. */
    private static final long FRAME_INTERVAL_MS = 100;

    private final ImageAnalysisConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;
    private final AtomicBoolean busy = new AtomicBoolean();
    private Executor executor;
    private Analyzer analyzer;

    public enum ImageReaderMode { ACQUIRE_LATEST_IMAGE }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    public ImageAnalysis(ImageAnalysisConfig config) {
        this.config = config;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void onBind() {
        mainHandler.post(nextFrame);
    }

    @Override
    void onUnbind() {
        mainHandler.removeCallbacks(nextFrame);
    }

    private void deliverFrame() {
        mainHandler.postDelayed(nextFrame, FRAME_INTERVAL_MS);
        if (analyzer == null || !isActive() || !busy.compareAndSet(false, true)) {
            return;
        }
        CameraX.Frame frame = CameraX.capture(config.lensFacing);
        Image image = new FrameImage(frame);
        ImageProxy proxy = new ImageProxy() {
            @Override
            public Image getImage() {
                return image;
            }

            @Override
            public void close() {
                image.close();
            }
        };
        Analyzer current = analyzer;
        executor.execute(() -> {
            try {
                current.analyze(proxy, frame.rotationDegrees);
            } finally {
                proxy.close();
                busy.set(false);
            }
        });
    }
}
