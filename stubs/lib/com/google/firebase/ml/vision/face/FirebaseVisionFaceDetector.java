/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase.ml.vision): a plain face detector over
 * the upright luminance. The background is the border's median luminance; each run of columns
 * holding pixels that differ from it is one face, boxed by those pixels. A uniform image has no
 * face.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FirebaseVisionFaceDetector {
    /** Luminance difference from the background that counts as part of a face. */
    private static final int THRESHOLD = 24;

    /** Made by FirebaseVision; the options change nothing here (see the options class). */
    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
    }

    /** Detection runs on the caller's thread; the task's listeners run on the main thread. */
    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        return Tasks.forResult(detect(image));
    }

    private static List<FirebaseVisionFace> detect(FirebaseVisionImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] histogram = new int[256];
        for (int x = 0; x < w; x++) {
            histogram[image.luminanceAt(x, 0)]++;
            histogram[image.luminanceAt(x, h - 1)]++;
        }
        for (int y = 0; y < h; y++) {
            histogram[image.luminanceAt(0, y)]++;
            histogram[image.luminanceAt(w - 1, y)]++;
        }
        // The median of the 2w + 2h border samples.
        int background = 0;
        int count = histogram[0];
        while (count <= w + h) {
            count += histogram[++background];
        }

        // Topmost and bottommost differing row of each column, -1 where none differs.
        int[] top = new int[w];
        int[] bottom = new int[w];
        Arrays.fill(top, -1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(image.luminanceAt(x, y) - background) > THRESHOLD) {
                    if (top[x] < 0) top[x] = y;
                    bottom[x] = y;
                }
            }
        }

        List<FirebaseVisionFace> faces = new ArrayList<>();
        Rect box = null;
        for (int x = 0; x <= w; x++) {
            if (x < w && top[x] >= 0) {
                if (box == null) {
                    box = new Rect(x, top[x], x + 1, bottom[x] + 1);
                } else {
                    box.union(x, top[x]);
                    box.union(x + 1, bottom[x] + 1);
                }
            } else if (box != null) {
                faces.add(new FirebaseVisionFace(box));
                box = null;
            }
        }
        return faces;
    }
}
