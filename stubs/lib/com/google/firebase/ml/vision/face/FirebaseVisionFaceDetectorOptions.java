/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase.ml.vision): face detector options. The
 * plain detector has one speed, finds no landmarks and always classifies, so the modes are taken
 * and left unused.
 */
package com.google.firebase.ml.vision.face;

public final class FirebaseVisionFaceDetectorOptions {
    public static final int FAST = 1;
    public static final int ALL_LANDMARKS = 2;
    public static final int ALL_CLASSIFICATIONS = 2;

    private FirebaseVisionFaceDetectorOptions() {
    }

    public static final class Builder {
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions();
        }
    }
}
