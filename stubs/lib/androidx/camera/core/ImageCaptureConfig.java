/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the settings of a ImageCapture
 * (see UseCaseConfig).
 */
package androidx.camera.core;

public final class ImageCaptureConfig extends UseCaseConfig {

    public static final class Builder extends UseCaseConfig.Builder<ImageCaptureConfig, Builder> {
        public Builder() {
            super(new ImageCaptureConfig());
        }
    }
}
