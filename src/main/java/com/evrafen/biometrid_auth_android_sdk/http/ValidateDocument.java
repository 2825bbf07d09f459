/*
 * Checks an identity document by posting its images to the server with the REST key and secret
 * headers. generateBody compresses each image string through the BiometridAuthDocs singleton and
 * packs the results into a multipart form, adding the back image only when one was given. The JSON
 * reply's "status" decides which call to validateDocCallback is made, on the worker thread, and
 * the task result itself is always null.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;
import android.util.Log;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthDocs;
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

/**
 * Uploads the front image and an optional back image as multipart form data. The verdict arrives
 * only through validateDocCallback; an IOException or JSONException is reported as a failure.
 */
public class ValidateDocument extends AsyncTask<Void, Void, JSONObject> {

    private String mDomain;
    private String mURL;
    /**
     * The back image may be an empty string to mean "none", but it must not be null, because
     * generateBody calls equals on it.
     */
    private String mBackImg, mFrontImg;
    private AuthDocsCallback mCallback;

    public ValidateDocument(String domain, String URL, String frontImg, String backImg, AuthDocsCallback callback) {
        this.mDomain = domain;
        this.mURL = URL;
        this.mCallback = callback;
        this.mFrontImg = frontImg;
        this.mBackImg = backImg;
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
            // Logs the response line, including code and URL, under the tag "validate" before the
            // body is read.
            Log.d("validate", "Validate document: " + response);
            // requireNonNull makes a missing body fail at once rather than later; the body is read
            // fully into memory.
            JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
            // A refused document is no timeout: it is reported as SOME_PROBLEM_OCCURRED.
            if (jsonObject.getBoolean("status")) {
                // On success the error argument is null and the full reply is passed on.
                mCallback.validateDocCallback(true, jsonObject, null);
            } else {
                mCallback.validateDocCallback(false, jsonObject, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            mCallback.validateDocCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }

        return null;
    }

    /**
     * Builds a form with a "front" part, file name front.jpeg, and, when the back string is
     * non-empty, a "back" part, back.jpeg, both typed image/jpeg. An empty back string gives a
     * one-part form.
     */
    private RequestBody generateBody() {
        MultipartBody.Builder multipartEntityBuilder = new MultipartBody.Builder();
        multipartEntityBuilder.setType(MultipartBody.FORM);
        multipartEntityBuilder.addFormDataPart("front", "front" + ".jpeg", RequestBody.create(BiometridAuthDocs.getInstance().compressImage(mFrontImg), MEDIA_TYPE));
        if (!mBackImg.equals("")) {
            multipartEntityBuilder.addFormDataPart("back", "back" + ".jpeg", RequestBody.create(BiometridAuthDocs.getInstance().compressImage(mBackImg), MEDIA_TYPE));
        }

        return multipartEntityBuilder.build();
    }

    /**
     * Though declared last, this instance field is initialised during construction, before
     * doInBackground or generateBody can read it.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
}
