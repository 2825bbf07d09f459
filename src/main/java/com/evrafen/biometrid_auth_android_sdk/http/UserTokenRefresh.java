/*
 * Refreshes the app token with an authenticated PATCH whose JSON body is built by generateBody.
 * generateBody reads mAppToken, so it must run after doInBackground has replaced a null token with
 * an empty string. Any outcome reaches the caller through refreshTokenCallback, called on the
 * worker thread.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app token to the server with PATCH and passes the server's "status" flag straight to
 * refreshTokenCallback, whose error argument is null unless the request or its reply failed.
 */
public class UserTokenRefresh extends AsyncTask<Void, Void, JSONObject> {

    private String mDomain;
    private String mURL;
    private String mAppToken;
    private AuthUserCallback mCallback;

    public UserTokenRefresh(String domain, String URL, String appToken, AuthUserCallback callback) {
        this.mDomain = domain;
        this.mURL = URL;
        this.mAppToken = appToken;
        this.mCallback = callback;
    }

    @Override
    public JSONObject doInBackground(Void... voids) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        // With org.json, putting a null value removes the key, so without this the body would be
        // "{}" and not carry "app_token" at all.
        if (mAppToken == null) {
            mAppToken = "";
        }

        // generateBody runs here, after the null check above, so it sees the adjusted token.
        Request request = new Request.Builder()
                .header("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .header("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .url(mDomain + mURL)
                .patch(generateBody())
                .build();

        try {
            Response response = client.newCall(request).execute();
            // The inner try separates parse failures from I/O failures, though both end in the
            // same failure callback.
            try {
                JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
                // A reply without a boolean "status" throws here and is handled by the inner
                // catch.
                mCallback.refreshTokenCallback(jsonObject.getBoolean("status"), jsonObject, null);
            } catch (JSONException e) {
                e.printStackTrace();
                mCallback.refreshTokenCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mCallback.refreshTokenCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }

        // The result is always null; only the callback carries the outcome.
        return null;
    }

    /**
     * Builds a body such as {"app_token":"abc"}; a string value does not make put throw, so the
     * catch only logs.
     */
    private RequestBody generateBody() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("app_token", mAppToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // OkHttp encodes the string as UTF-8 when the media type names no charset.
        return RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));
    }
}
