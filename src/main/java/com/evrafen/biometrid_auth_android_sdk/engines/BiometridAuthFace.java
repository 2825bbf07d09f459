/*
 * Sends face images for analysis, user lookup and property detection, fetches a user's
 * authentication flow, and launches the liveness screen. The network calls share one pattern: a
 * ping checks connectivity, then an http task starts with BiometridAuth's base URL and a path
 * built from the user id, or the matching callback method gets NO_INTERNET. evaluateResponseStatus
 * maps a server reply's data.message to a FaceResponseStatus. startLivenessDetection keeps its
 * callback in a static field so it can be fetched later through getAuthFaceCallback, and helpers
 * turn image files into JPEG bytes or Base64 text.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.FaceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.http.AnalyzeFace;
import com.evrafen.biometrid_auth_android_sdk.http.AuthenticationFlow;
import com.evrafen.biometrid_auth_android_sdk.http.FindFaceProperties;
import com.evrafen.biometrid_auth_android_sdk.http.FindUserByFace;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;
import com.evrafen.biometrid_auth_android_sdk.liveness.LivenessCustomisation;
import com.evrafen.biometrid_auth_android_sdk.liveness.LivenessSurface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometridAuthFace {

    private static BiometridAuthFace sInstance;

    private final static String UNINITIALISED_EXCEPTION_MESSAGE =
            "ERROR: BiometridLibrary Not Initialized";

    /**
     * Set and read only through its accessor pair; nothing in this class fills it itself.
     */
    private String mLivenessId;
    /**
     * Static, so it is shared by all instances and each startLivenessDetection call replaces the
     * previous callback.
     */
    private static AuthFaceCallback authFaceCallback;

    /**
     * Throws IllegalStateException on every call until BiometridAuth.isInit is true, even if the
     * instance was created earlier.
     */
    public static synchronized BiometridAuthFace getInstance() {
        if (!BiometridAuth.getInstance().isInit()) {
            throw new IllegalStateException(UNINITIALISED_EXCEPTION_MESSAGE);
        }
        if (sInstance == null) {
            sInstance = new BiometridAuthFace();
        }
        return sInstance;
    }

    public void analyzeFace(String id, String image, SessionType type, AuthFaceCallback callback) {
        if (this.isInternetAvailable()) {
            // For id u1 the suffix is users/u1/dialogue/<type name>/face, so the session type
            // picks the endpoint; type is also handed to AnalyzeFace.
            String urlSuffix = "users/" + id + "/dialogue/" + type.getName() + "/face";
            new AnalyzeFace(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, image, type, callback).execute();
        } else {
            callback.analyzeFaceCallback(false, null, null, null, Errors.NO_INTERNET);
        }
    }

    public void getAuthenticationFlow(String id, AuthFaceCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + id + "/custom/process/flow";
            new AuthenticationFlow(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.authFlowCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    public void findUserByFace(String base64Image, AuthFaceCallback callback) {
        if (this.isInternetAvailable()) {
            new FindUserByFace(BiometridAuth.getInstance().getRestApiURL(), "users/find-by-face", base64Image, callback).execute();
        } else {
            callback.findUserByFaceCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    public void findFaceProperties(String base64Image, AuthFaceCallback callback) {
        if (this.isInternetAvailable()) {
            new FindFaceProperties(BiometridAuth.getInstance().getRestApiURL(), "users/find-face-properties", base64Image, callback).execute();
        } else {
            callback.findUserFacePropertiesCallback(false, null, Errors.NO_INTERNET);
        }
    }
    
    /**
     * The callback must itself be an AppCompatActivity: it is cast to one both as the Intent's
     * context and to start the screen, and anything else throws ClassCastException. uuid and
     * customization travel as extras under the keys biometrid_id and customisation.
     */
    public void startLivenessDetection(String uuid, LivenessCustomisation customization, AuthFaceCallback faceCallback) {
        setAuthFaceCallback(faceCallback);
        Intent liveness = new Intent((AppCompatActivity) faceCallback, LivenessSurface.class);
        liveness.putExtra("biometrid_id", uuid);
        liveness.putExtra("customisation", customization);
        ((AppCompatActivity) faceCallback).startActivity(liveness);
    }





    /**
     * Quality 45 here, lower than the 70 in BiometridAuthDocs; path must be a decodable image or
     * compress throws on the null bitmap.
     */
    public byte[] compressImage(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG,45,bos);
        return bos.toByteArray();
    }

    /**
     * Applies the angle through a Matrix over the whole bitmap with filtering on; for 90 or 270
     * degrees width and height swap, e.g. 640x480 becomes 480x640.
     */
    private Bitmap rotate(Bitmap bitmap, int angle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Reads data.message and maps it: the three success messages give SessionCompletedWithSuccess,
     * the three failure messages give SessionFailed, and any unknown message gives
     * ProblemOccurred; for example FACE_ENROLLED_WITH_SUCCESS yields SessionCompletedWithSuccess.
     * It returns null when data is missing or not an object, since getJSONObject throws and the
     * catch falls through, and also when data has no message, so callers must handle null.
     */
    public FaceResponseStatus evaluateResponseStatus(JSONObject jsonObject) {
        try {
            JSONObject resultJSON = jsonObject.getJSONObject("data");
            String status = null;
            if (resultJSON.has("message")) {
                status = resultJSON.getString("message");
            }
            if (status != null) {
                switch (status) {

                    // ----- SUCCESS MESSAGES ----- //
                    case "FACE_ADAPTED_WITH_SUCCESS":
                    case "FACE_ENROLLED_WITH_SUCCESS":
                    case "FACE_RECOGNIZED_WITH_SUCCESS":
                        return FaceResponseStatus.SessionCompletedWithSuccess;

                    // ----- FAILED MESSAGES ----- //
                    case "FACE_ADAPT_FAILED":
                    case "FACE_ENROLLMENT_FAILED":
                    case "FACE_RECOGNITION_FAILED":
                        return FaceResponseStatus.SessionFailed;

                    case "FACE_ALREADY_DETECTED_ON_GALLERY":
                        return FaceResponseStatus.FaceAlreadyDetectedOnGallery;

                    case "FACE_ALREADY_ENROLLED":
                        return FaceResponseStatus.FaceAlreadyEnrolled;

                    case "ENROLL_USER_FACE_FIRST":
                        return FaceResponseStatus.FaceNotEnrolled;

                    case "NO_FACE_ENGINE_CONFIGURATION_AVAILABLE":
                        return FaceResponseStatus.NoFaceConfigurationFound;

                    case "REQUEST_LIMIT_REACHED":
                        return FaceResponseStatus.RequestLimitReached;

                    default:
                        return FaceResponseStatus.ProblemOccurred;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same decode as compressImage but at quality 50, then Base64 with NO_WRAP so the text is one
     * line without line breaks; a path that cannot be decoded makes compress throw.
     */
    public String convertPathToBase64(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);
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

    public String getLivenessId() { return mLivenessId; }

    public void setLivenessId(String livenessId) {
        mLivenessId = livenessId;
    }
    
    public AuthFaceCallback getAuthFaceCallback() { return authFaceCallback; }

    /**
     * Also called by startLivenessDetection; because the field is static, this replaces the
     * callback seen through every instance.
     */
    public void setAuthFaceCallback(AuthFaceCallback callback){
        authFaceCallback = callback;
    }
    
}
