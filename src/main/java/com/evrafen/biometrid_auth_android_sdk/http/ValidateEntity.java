/*
 * Compares two face photos by posting them to the server as a multipart form with the REST key and
 * secret headers. generateBody compresses both image strings through the BiometridAuthDocs
 * singleton and, at build time, reads the liveness id from the BiometridAuthFace singleton, so
 * that id must be set before the task runs. The reply's "status" decides which call to
 * validateEntityCallback is made, on the worker thread; the task result is always null.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthDocs;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthFace;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;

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

public class ValidateEntity extends AsyncTask<Void, Void, JSONObject> {

    private String mDomain;
    private String mURL;
    /**
     * Both images are required: generateBody compresses the two of them with no emptiness check.
     */
    private String mImg1;
    private String mImg2;
    private AuthDocsCallback mCallback;

    public ValidateEntity(String domain, String URL, String img1, String img2, AuthDocsCallback callback) {
        this.mCallback = callback;
        this.mDomain = domain;
        this.mURL = URL;
        this.mImg1 = img1;
        this.mImg2 = img2;
    }

    @Override
    public JSONObject doInBackground(Void... voids) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();
        try {
            String randomString = "-------------" + System.currentTimeMillis();
            Request request = new Request.Builder()
                    .addHeader("Accept", "application/json")
                    .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                    .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                    .addHeader("Content-type", "multipart/form-data; boundary=" + randomString)
                    .url(mDomain + mURL)
                    .post(generateBody())
                    .build();

            Response response = client.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
            // A reply without a boolean "status" throws JSONException and goes to the catch below.
            if (jsonObject.getBoolean("status")) {
                // On success the full reply is passed on with a null error.
                mCallback.validateEntityCallback(true, jsonObject, null);
            } else {
                // A false status is reported as SOME_PROBLEM_OCCURRED, and so is a caught
                // exception, without a payload.
                mCallback.validateEntityCallback(false, jsonObject, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            mCallback.validateEntityCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        // Only the callback reports the outcome.
        return null;
    }

    /**
     * Produces parts "photo1" (photo1.jpeg) and "photo2" (photo2.jpeg), typed image/jpeg, plus a
     * plain text field "livenessId" when one exists.
     */
    private RequestBody generateBody() {
        MultipartBody.Builder multipartEntityBuilder = new MultipartBody.Builder();
        multipartEntityBuilder.setType(MultipartBody.FORM);
        multipartEntityBuilder.addFormDataPart("photo1", "photo1" + ".jpeg", RequestBody.create(BiometridAuthDocs.getInstance().compressImage(mImg1), MEDIA_TYPE));
        multipartEntityBuilder.addFormDataPart("photo2", "photo2" + ".jpeg", RequestBody.create(BiometridAuthDocs.getInstance().compressImage(mImg2), MEDIA_TYPE));
        // A null or empty liveness id leaves the field out; for example, an id of "abc" adds
        // livenessId=abc with no file name.
        if (BiometridAuthFace.getInstance().getLivenessId() != null && !BiometridAuthFace.getInstance().getLivenessId().isEmpty()) {
            multipartEntityBuilder.addFormDataPart("livenessId", BiometridAuthFace.getInstance().getLivenessId());
        }
        return multipartEntityBuilder.build();
    }

    /**
     * Initialised during construction, before generateBody reads it, despite being declared last.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
}
