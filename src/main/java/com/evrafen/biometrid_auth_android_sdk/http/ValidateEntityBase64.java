/*
 * Compares a photo with a face template by posting both as fields of a JSON body, with the REST
 * key and secret headers. Unlike the other validation tasks, the verdict comes from the "message"
 * inside the reply's "data" object rather than a "status" flag, and only that "data" object is
 * passed on. Every outcome reaches validateEntityCallback on the worker thread, and the task
 * result is always null.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateEntityBase64 extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Both strings are copied as they are into the JSON body: the photo under "photo" and the
     * template under "facemap".
     */
    private final String photo;
    private final String template;
    private final String mDomain;
    private final String mURL;
    private final AuthDocsCallback mCallback;

    /**
     * The template comes before the photo here, so swapping the arguments swaps the two JSON
     * fields.
     */
    public ValidateEntityBase64(String domain, String URL, String template, String photo, AuthDocsCallback callback) {
        this.mCallback = callback;
        this.mDomain = domain;
        this.mURL = URL;
        this.template = template;
        this.photo = photo;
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
            // Only the "data" object is kept and passed to the callback. A missing "data" throws
            // JSONException, which is reported as a failure below.
            JSONObject jsonObject = new JSONObject(response.body().string()).getJSONObject("data");
            // This is an exact, case-sensitive match; any other message, including a missing one,
            // counts as failure. A missing one throws and is reported as a failure below.
            if (jsonObject.getString("message").equals("FACE_COMPARED_WITH_SUCCESS")) {
                // The callback receives only the "data" object, not the whole reply.
                mCallback.validateEntityCallback(true, jsonObject, null);
            } else {
                mCallback.validateEntityCallback(false, jsonObject, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            mCallback.validateEntityCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        // The outcome travels only through the callback.
        return null;
    }

    /**
     * Builds {"photo":..., "facemap":...}; with org.json a null value removes its key, so a null
     * photo or template leaves that field out.
     */
    private RequestBody generateBody() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("photo", photo);
            jsonObject.put("facemap", template);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent as UTF-8 JSON, as OkHttp defaults to UTF-8 when the media type names no charset.
        return RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
    }
}
