/*
 * Uploads one face image on a background thread and reports the result through the callback.
 * doInBackground builds a client from NetworkSecuritySettings, adds the API key and secret as
 * headers and posts the multipart form from generateBody. The JSON reply then selects one of four
 * outcomes, and each outcome makes exactly one analyzeFaceCallback call. The AsyncTask result is
 * always null, so callers rely on the callback, which runs on the worker thread.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthDocs;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthFace;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.FaceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeFace extends AsyncTask<Void, Void, FaceResponseStatus> {
    private String mDomain, mURL, mPath;
    private SessionType mSessionType;
    private AuthFaceCallback mCallback;

    private final MediaType mMediaType = MediaType.parse("image/jpeg");

    public AnalyzeFace(String domain, String URL, String imagePath, SessionType sessionType, AuthFaceCallback callback){
        mDomain = domain;
        mURL = URL;
        mPath = imagePath;
        mSessionType = sessionType;
        mCallback = callback;
    }

    @Override
    public FaceResponseStatus doInBackground(Void... params) {

        // Use OkHttp
        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();
        // The URL is the plain concatenation of domain and path, so one of them must supply the
        // separating slash.
        Request request = new Request.Builder()
                .url(mDomain + mURL)
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .post(generateBody())
                .build();

        // Try to make the call
        try {
            Response response = client.newCall(request).execute();

            JSONObject responseJson = new JSONObject(Objects.requireNonNull(response.body()).string());

            // If everything went well
            if (responseJson.getBoolean("status")) {
                // A true status goes to evaluateResponseStatus for its detail. A false one with
                // data.alreadyExists true is reported as a duplicate face, and any other false one
                // as a failed recognition. A false reply without "data" makes getJSONObject throw,
                // and the catch reports ProblemOccurred instead.
                mCallback.analyzeFaceCallback(true, mSessionType,
                        BiometridAuthFace.getInstance().evaluateResponseStatus(responseJson), responseJson,
                        null);
            } else if (responseJson.getJSONObject("data").has("alreadyExists")
                    && responseJson.getJSONObject("data").getBoolean("alreadyExists")) {

                // If the face already exists on the gallery
                mCallback.analyzeFaceCallback(false, mSessionType,
                        FaceResponseStatus.FaceAlreadyDetectedOnGallery, responseJson,
                        Errors.FACE_ALREADY_DETECTED_ON_GALLERY);
            } else {
                // Unknown error
                mCallback.analyzeFaceCallback(false, mSessionType,
                        FaceResponseStatus.SessionFailed, responseJson, Errors.FACE_RECOGNITION_FAILED);
            }
        } catch (IOException | JSONException e) {
            // Network failures and malformed JSON both end here, and no response JSON is passed.
            mCallback.analyzeFaceCallback(false, mSessionType, FaceResponseStatus.ProblemOccurred,
                    null, Errors.SOME_PROBLEM_OCCURRED);
        }

        return null;
    }

    /**
     * Builds a form with one JPEG part named "photo" (file name "photo.jpeg") holding the
     * compressed image, plus livenessId when the face engine holds a non-empty one.
     */
    private RequestBody generateBody() {
        // Generate image
        String imgPath = "photo";

        // Generate body
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("photo", imgPath + ".jpeg",
                        RequestBody.create(BiometridAuthDocs.getInstance().compressImage(mPath), mMediaType));

        // A null or empty id leaves the field out of the form instead of sending it blank.
        if (BiometridAuthFace.getInstance().getLivenessId() != null &&
                !BiometridAuthFace.getInstance().getLivenessId().isEmpty()) {
            builder.addFormDataPart("livenessId", BiometridAuthFace.getInstance().getLivenessId());
        }
        return builder.build();
    }
}
