/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the settings of an ImageAnalysis
 * (see UseCaseConfig).
 */
package androidx.camera.core;

public final class ImageAnalysisConfig extends UseCaseConfig {

    public static final class Builder extends UseCaseConfig.Builder<ImageAnalysisConfig, Builder> {
        public Builder() {
            super(new ImageAnalysisConfig());
        }

        /** The analysis always hands over the latest frame (see ImageAnalysis). */
        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            return this;
        }
    }
}
