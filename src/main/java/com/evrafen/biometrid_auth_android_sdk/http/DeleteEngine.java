/*
 * Sends a DELETE request with a JSON body to the given path and reports the server's verdict
 * through deleteEngineCallback. The constructor that takes a language adds that language's key to
 * the body, and the other sends an empty object. Both the callback and the language may be null.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.Language;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteEngine extends AsyncTask<String, Void, JSONObject> {
    private AuthUserCallback mCallback;
    private String mDomain, mUrl;
    private Language mLanguage;

    public DeleteEngine(String domain, String url, AuthUserCallback callback){
        mCallback = callback;
        mDomain = domain;
        mUrl = url;
    }

    public DeleteEngine(String domain, String url, Language language, AuthUserCallback callback){
        mCallback = callback;
        mDomain = domain;
        mUrl = url;
        mLanguage = language;
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        // Use OkHttp
        Request request = new Request.Builder().header("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .header("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .url(mDomain + mUrl)
                .delete(generateBody())
                .build();

        // Try to make the call
        try {
            Response response = client.newCall(request).execute();
            JSONObject jsonDataResponse = new JSONObject(response.body().string());

            // Hand the parsed response to the caller, with the server's verdict
            boolean status = jsonDataResponse.getBoolean("status");
            // The callback gets status as its success flag and an error only when status is false;
            // with a null callback the request still runs but nothing is reported.
            if (mCallback != null){ mCallback.deleteEngineCallback(status, jsonDataResponse, status ? null : Errors.SOME_PROBLEM_OCCURRED); }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Transport and parse failures pass no reply.
            if (mCallback != null){ mCallback.deleteEngineCallback(false, null, Errors.SOME_PROBLEM_OCCURRED); }
        }

        // Always null, so the JSONObject result type carries nothing.
        return null;
    }

    /**
     * Yields {"language":"es"} for Spanish and {} when no language was given; the body is sent
     * even when it is empty.
     */
    private RequestBody generateBody() {
        JSONObject data = new JSONObject();
        if (mLanguage != null) {
            try {
                data.put("language", mLanguage.getKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return RequestBody.create(data.toString(), MediaType.parse("application/json"));
    }
}
