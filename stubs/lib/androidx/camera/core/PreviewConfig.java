/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the settings of a Preview
 * (see UseCaseConfig).
 */
package androidx.camera.core;

public final class PreviewConfig extends UseCaseConfig {

    public static final class Builder extends UseCaseConfig.Builder<PreviewConfig, Builder> {
        public Builder() {
            super(new PreviewConfig());
        }
    }
}
