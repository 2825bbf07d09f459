/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase.ml.vision): the rotation codes, each the
 * number of quarter turns clockwise that show an image upright.
 */
package com.google.firebase.ml.vision.common;

public final class FirebaseVisionImageMetadata {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private FirebaseVisionImageMetadata() {
    }
}
