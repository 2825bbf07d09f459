/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase.ml.vision): one detected face. The plain
 * detector finds where a face is, not its expression or pose, so every face has the neutral
 * classification: not smiling, eyes open, head facing the camera.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public final class FirebaseVisionFace {
    private static final float NEUTRAL_SMILE = 0.1f;
    private static final float OPEN_EYE = 0.9f;

    private final Rect boundingBox;

    FirebaseVisionFace(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getSmilingProbability() {
        return NEUTRAL_SMILE;
    }

    public float getLeftEyeOpenProbability() {
        return OPEN_EYE;
    }

    public float getRightEyeOpenProbability() {
        return OPEN_EYE;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }
}
