/*
 * Fetches the available languages with a GET that carries the API key and secret, using a client
 * from NetworkSecuritySettings. The parsed reply goes to availableLanguagesCallback on the worker
 * thread.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AvailableLanguages extends AsyncTask<String, Void, Void> {
    private AuthUserCallback mCallback;
    private String mDomain, mURL;

    public AvailableLanguages(String domain, String URL, AuthUserCallback callback){
        mDomain = domain;
        mURL = URL;
        mCallback = callback;
    }

    @Override
    public Void doInBackground(String... strings) {
        // Use OkHttp
        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();
        Request request = new Request.Builder()
                .url(mDomain + mURL)
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .build();

        // Try to make the call
        try {
            Response response = client.newCall(request).execute();
            JSONObject responseJson = new JSONObject(Objects.requireNonNull(response.body()).string());

            // If everything went well
            if (responseJson.getBoolean("status")) {
                // The whole reply goes to the caller; this task reads no field but status.
                mCallback.availableLanguagesCallback(true, responseJson, null);
            } else {
                // A false status still passes the parsed reply, so the caller sees the server's
                // body alongside SOME_PROBLEM_OCCURRED.
                mCallback.availableLanguagesCallback(false, responseJson, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Only transport and parse failures reach this point, and they pass no reply.
            mCallback.availableLanguagesCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        // The AsyncTask result is always null; results travel only through the callback.
        return null;
    }
}
