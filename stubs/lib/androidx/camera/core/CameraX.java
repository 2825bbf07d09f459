/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): a plain camera device. Its scene
 * is the image file named by the system property "camera.image" (a plain grey scene without it),
 * seen upright by a phone held in portrait. This class binds use cases to a lifecycle and makes
 * the sensor frames: the scene turned into the sensor's orientation, as a real phone's sensor
 * delivers it.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CameraX {
    private static final String TAG = "CameraX";
    /** Upright size of the grey scene. */
    private static final int GREY_WIDTH = 480;
    private static final int GREY_HEIGHT = 640;

    private static final List<UseCase> bound = new ArrayList<>();

    private static String scenePath;
    private static long sceneStamp;
    private static Frame scene;

    public enum LensFacing { FRONT, BACK }

    private CameraX() {
    }

    public static void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (!bound.contains(useCase)) {
                bound.add(useCase);
                useCase.bind(owner);
            }
        }
        // As in the library, the use cases are released when their owner is destroyed.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(useCases);
            }
        });
    }

    public static void unbindAll() {
        unbind(bound.toArray(new UseCase[0]));
    }

    private static void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) {
                useCase.unbind();
            }
        }
    }

    /**
     * The current sensor frame of a lens. Sensors sit turned in the phone (front 270, back 90
     * degrees), so the frame is the scene turned back by that much, and rotationDegrees tells the
     * consumer how far to turn it clockwise to see it upright.
     */
    static Frame capture(LensFacing lensFacing) {
        Frame upright = scene();
        int degrees = lensFacing == LensFacing.FRONT ? 270 : 90;
        return upright.rotated(360 - degrees, degrees);
    }

    private static Frame scene() {
        String path = System.getProperty("camera.image");
        long stamp = path == null ? 0 : new File(path).lastModified();
        if (scene != null && stamp == sceneStamp
                && (path == null ? scenePath == null : path.equals(scenePath))) {
            return scene;
        }
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) {
            if (path != null) Log.w(TAG, "Cannot read camera.image " + path + ", using a grey scene");
            int[] grey = new int[GREY_WIDTH * GREY_HEIGHT];
            Arrays.fill(grey, Color.GRAY);
            scene = new Frame(grey, GREY_WIDTH, GREY_HEIGHT, 0);
        } else {
            int[] argb = new int[image.getWidth() * image.getHeight()];
            image.getPixels(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            scene = new Frame(argb, image.getWidth(), image.getHeight(), 0);
        }
        scenePath = path;
        sceneStamp = stamp;
        return scene;
    }

    /** ARGB pixels of one frame and the clockwise turn that shows it upright. */
    static final class Frame {
        final int[] argb;
        final int width;
        final int height;
        final int rotationDegrees;

        Frame(int[] argb, int width, int height, int rotationDegrees) {
            this.argb = argb;
            this.width = width;
            this.height = height;
            this.rotationDegrees = rotationDegrees;
        }

        /** This frame turned clockwise by a multiple of 90 degrees. */
        Frame rotated(int clockwise, int rotationDegrees) {
            boolean quarter = clockwise % 180 != 0;
            int w = quarter ? height : width;
            int[] out = new int[argb.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int tx = x, ty = y;
                    switch (clockwise % 360) {
                        case 90: tx = height - 1 - y; ty = x; break;
                        case 180: tx = width - 1 - x; ty = height - 1 - y; break;
                        case 270: tx = y; ty = width - 1 - x; break;
                        default: break;
                    }
                    out[ty * w + tx] = argb[y * width + x];
                }
            }
            return new Frame(out, w, quarter ? width : height, rotationDegrees);
        }
    }
}
