/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the settings the use-case
 * configs share. The stand-in camera has one resolution, its scene's, so the target resolution and
 * aspect ratio are taken and left unused, as a camera does when it supports no closer size.
 */
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

abstract class UseCaseConfig {
    CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;

    abstract static class Builder<C extends UseCaseConfig, B extends Builder<C, B>> {
        final C config;

        Builder(C config) {
            this.config = config;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setLensFacing(CameraX.LensFacing lensFacing) {
            config.lensFacing = lensFacing;
            return self();
        }

        public B setTargetResolution(Size resolution) {
            return self();
        }

        public B setTargetAspectRatioCustom(Rational aspectRatio) {
            return self();
        }

        public C build() {
            return config;
        }
    }
}
