/*
 * Sends document and selfie images to the REST service's document endpoints and reports each
 * result through an AuthDocsCallback. Each public call first pings to check connectivity. It then
 * starts a ValidateDocument, ValidateEntity or ValidateEntityBase64 task with the base URL from
 * BiometridAuth, or reports NO_INTERNET at once. The instance is handed out only while
 * BiometridAuth.isInit is true, and compressImage turns an image file into JPEG bytes.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.http.ValidateDocument;
import com.evrafen.biometrid_auth_android_sdk.http.ValidateEntity;
import com.evrafen.biometrid_auth_android_sdk.http.ValidateEntityBase64;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BiometridAuthDocs {

    private static BiometridAuthDocs sInstance;

    private final static String UNINITIALISED_EXCEPTION_MESSAGE =
            "ERROR: BiometridLibrary Not Initialized";

    /**
     * Checks initialization on every call, not just the first, so it throws IllegalStateException
     * whenever init has not succeeded, even if an instance already exists.
     */
    public static synchronized BiometridAuthDocs getInstance() {

        if (!BiometridAuth.getInstance().isInit()) {
            throw new IllegalStateException(UNINITIALISED_EXCEPTION_MESSAGE);
        }

        if (sInstance == null) {
            sInstance = new BiometridAuthDocs();
        }

        return sInstance;
    }


    /**
     * -------------------------------
     * Documents
     * -------------------------------
     */

    public void validateDocument(String base64Image, String reference, AuthDocsCallback callback) {
        if (this.isInternetAvailable()) {
            new ValidateDocument(BiometridAuth.getInstance().getRestApiURL(), "document/validate", base64Image, reference, callback).execute();
        } else {
            callback.validateDocCallback(false, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Both selfie-compare variants report offline through validateEntityCallback; they differ only
     * in endpoint suffix and task class.
     */
    public void validateEntity(String base64Image, String reference, AuthDocsCallback callback) {
        if (this.isInternetAvailable()) {
            new ValidateEntity(BiometridAuth.getInstance().getRestApiURL(), "document/selfie-compare", base64Image, reference, callback).execute();
        } else {
            callback.validateEntityCallback(false, null, Errors.NO_INTERNET);
        }
    }

    public void validateEntityBase64(String base64Image, String reference, AuthDocsCallback callback) {
        if (this.isInternetAvailable()) {
            new ValidateEntityBase64(BiometridAuth.getInstance().getRestApiURL(), "document/selfie-compare-base64", base64Image, reference, callback).execute();
        } else {
            callback.validateEntityCallback(false, null, Errors.NO_INTERNET);
        }
    }


    /**
     * ------------------------------
     * Internet
     * ------------------------------
     */

    private boolean isInternetAvailable() {
        // One ping that blocks until it exits; exit status 0 is online, and an interrupt or a
        // process that cannot start counts as offline.
        try {
            Process process = Runtime.getRuntime()
                    .exec("ping -c 1 google.com");
            return (process.waitFor() == 0);
        }
        catch (InterruptedException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * path must name a decodable image; for anything else decodeFile returns null and the compress
     * call throws. The JPEG quality is 70 on the 0 to 100 scale, and the whole encoded image is
     * held in memory.
     */
    public byte[] compressImage(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG,70,bos);
        return bos.toByteArray();
    }

}
