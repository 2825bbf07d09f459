/*
 * Sends an HTTP DELETE to domain plus path on an AsyncTask worker thread, with the REST API key
 * and secret from the BiometridAuth singleton as headers. It then parses the response body as JSON
 * and reports the outcome through deleteUserCallback. A true "status" passes the whole payload. A
 * false status, a network failure or an unparsable body all report false with no payload and
 * SOME_PROBLEM_OCCURRED.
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

public class DeleteUser extends AsyncTask<String, Void, JSONObject> {

    private AuthUserCallback mCallback;
    private String mDomain;
    private String mUrl;

    /**
     * The URL is the plain concatenation of domain and url, so any separating slash must already
     * sit at the end of one or the start of the other.
     */
    public DeleteUser(String domain, String url, AuthUserCallback callback){
        mCallback = callback;
        mDomain = domain;
        mUrl = url;
    }

    @Override
    protected JSONObject doInBackground(String... args) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();


        Request request = new Request.Builder()
                .header("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .header("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .url(mDomain + mUrl)
                .delete()
                .build();
        try {
            Response response = client.newCall(request).execute();
            // A missing body makes requireNonNull throw NullPointerException, which is not one of
            // the exception types caught below.
            JSONObject jsonPayload = new JSONObject(Objects.requireNonNull(response.body()).string());
            // getBoolean throws JSONException when "status" is absent or not a boolean, so that
            // case takes the catch path.
            if (jsonPayload.getBoolean("status")){
                mCallback.deleteUserCallback(true, jsonPayload, null);
            }
            else {
                mCallback.deleteUserCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException | JSONException e) {
            // A network or JSON failure is reported like a false status.
            e.printStackTrace();
            mCallback.deleteUserCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        // The result is always null; the outcome reaches the caller only through the callback,
        // which runs on the worker thread.
        return null;
    }
}
