/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the still-capture use case.
 * takePicture writes the current sensor frame (in sensor orientation, as the library does) as a
 * JPEG file and reports on the given executor.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    private static final int JPEG_QUALITY = 95;

    private final ImageCaptureConfig config;

    public enum ImageCaptureError { UNKNOWN_ERROR, FILE_IO_ERROR }

    public interface OnImageSavedListener {
        void onImageSaved(File file);

        void onError(ImageCaptureError imageCaptureError, String message, Throwable cause);
    }

    public ImageCapture(ImageCaptureConfig config) {
        this.config = config;
    }

    public void takePicture(File file, Executor executor, OnImageSavedListener listener) {
        if (!isActive()) {
            executor.execute(() -> listener.onError(ImageCaptureError.UNKNOWN_ERROR,
                    "Not bound to a started camera", null));
            return;
        }
        CameraX.Frame frame = CameraX.capture(config.lensFacing);
        executor.execute(() -> {
            // Unlike CameraX, which also records the rotation in the JPEG's EXIF data, this stub
            // writes pixels only, so the saved file carries no orientation tag.
            Bitmap bitmap = Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } catch (IOException e) {
                listener.onError(ImageCaptureError.FILE_IO_ERROR, "Failed to write " + file, e);
                return;
            }
            listener.onImageSaved(file);
        });
    }
}
