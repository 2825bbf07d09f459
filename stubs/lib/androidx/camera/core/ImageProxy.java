/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): one analysis frame, wrapping the
 * android.media.Image that holds its YUV planes.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy {
    Image getImage();

    void close();
}
