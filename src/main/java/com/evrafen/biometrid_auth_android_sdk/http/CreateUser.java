/*
 * Registers a user under a reference id by POSTing a JSON body with the API key and secret
 * headers, and reports the new user's server id through createUserCallback. The app token is
 * optional: the four-argument constructor leaves it null, and doInBackground replaces null with an
 * empty string before generateBody runs.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUser extends AsyncTask<Void, Void, JSONObject> {

    private String mReferenceId, mAppToken, mDomain, mURL;
    private AuthUserCallback mCallback;

    public CreateUser(String domain, String URL, String reference_id, String app_token, AuthUserCallback callback){
        mReferenceId = reference_id;
        mAppToken = app_token;
        mCallback = callback;
        mDomain = domain;
        mURL = URL;
    }

    public CreateUser(String domain, String URL, String reference_id, AuthUserCallback callback){
        mReferenceId = reference_id;
        mAppToken = null;
        mCallback = callback;
        mDomain = domain;
        mURL = URL;
    }

    @Override
    public JSONObject doInBackground(Void... params) {

        // Use OkHttp
        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        // This must run before the request is built, because generateBody is called inside the
        // builder chain below; with "" the body always carries app_token.
        if (mAppToken == null){ mAppToken = ""; }

        Request request = new Request.Builder().header("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .header("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .url(mDomain + mURL)
                .post(generateBody())
                .build();

        // Try to make the call
        try {
            Response response = client.newCall(request).execute();
            JSONObject responseJson = new JSONObject(Objects.requireNonNull(response.body()).string());

            // If everything went well
            if (responseJson.getBoolean("status")) {
                // The id comes from data.id. If the reply lacks it, getJSONObject or getString
                // throws, and the catch reports failure with no reply.
                mCallback.createUserCallback(true, responseJson.getJSONObject("data").getString("id"), responseJson, null);
            } else {
                mCallback.createUserCallback(false, null, responseJson, Errors.SOME_PROBLEM_OCCURRED);
            }

        } catch (Exception e) {
            // The catch takes any Exception, so a missing body and a missing data.id also end
            // here.
            mCallback.createUserCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        return null;
    }

    /**
     * Produces {"reference_id": ..., "app_token": ...}. The JSONException catch only logs, so the
     * body is sent with whatever keys were added.
     */
    private RequestBody generateBody() {
        JSONObject data = new JSONObject();
        try {
            data.put("reference_id", mReferenceId);
            data.put("app_token", mAppToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(data.toString(), MediaType.parse("application/json"));
    }
}
