/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase.ml.vision): an image to detect in. It
 * keeps the luminance of the source, turned upright, which is all the plain face detector reads.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public final class FirebaseVisionImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    private FirebaseVisionImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the Y plane of a YUV_420_888 image at once, so the image may be closed afterwards;
     * rotation is a FirebaseVisionImageMetadata code.
     */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 images are supported");
        }
        if (rotation < FirebaseVisionImageMetadata.ROTATION_0
                || rotation > FirebaseVisionImageMetadata.ROTATION_270) {
            throw new IllegalArgumentException("Invalid rotation: " + rotation);
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int w = image.getWidth();
        int h = image.getHeight();
        boolean quarter = rotation % 2 == 1;
        int uprightWidth = quarter ? h : w;
        byte[] upright = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int tx = x, ty = y;
                switch (rotation) {
                    case FirebaseVisionImageMetadata.ROTATION_90: tx = h - 1 - y; ty = x; break;
                    case FirebaseVisionImageMetadata.ROTATION_180: tx = w - 1 - x; ty = h - 1 - y; break;
                    case FirebaseVisionImageMetadata.ROTATION_270: tx = y; ty = w - 1 - x; break;
                    default: break;
                }
                upright[ty * uprightWidth + tx] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
        return new FirebaseVisionImage(upright, uprightWidth, quarter ? w : h);
    }

    // Read by the stand-in's face detector, in another package.

    /** Luminance 0..255 at a point of the upright image. */
    public int luminanceAt(int x, int y) {
        return luminance[y * width + x] & 0xff;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
