/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the viewfinder use case. Once
 * bound it hands its listener, on the main thread, the SurfaceTexture the camera fills; nothing
 * is drawn into it here, as no GL is at hand.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

public final class Preview extends UseCase {
    private OnPreviewOutputUpdateListener listener;

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture surfaceTexture;

        PreviewOutput(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }
    }

    /** The config holds nothing a texture needs: its size is the scene's. */
    public Preview(PreviewConfig config) {
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    void onBind() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null && isActive()) {
                listener.onUpdated(new PreviewOutput(new SurfaceTexture(false)));
            }
        });
    }
}
