/*
 * Asks the server which biometric engine an authentication should start with and passes the answer
 * to whichever of three callback types the task was built with. Each constructor sets only one
 * callback field, and doInBackground checks them in user, face, voice order, so at most one
 * callback receives each result. The request is a GET with the API key and secret headers, sent
 * with a new default OkHttpClient instead of one from NetworkSecuritySettings.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationFlow extends AsyncTask<String, Void, Engine> {
    private String mDomain, mURL;
    private AuthUserCallback mApiUserCallback;
    private AuthFaceCallback mApiFaceCallback;
    private AuthVoiceCallback mApiVoiceCallback;

    public AuthenticationFlow(String domain, String URL, AuthUserCallback callback){
        mDomain = domain;
        mURL = URL;
        mApiUserCallback = callback;
    }

    public AuthenticationFlow(String domain, String URL, AuthFaceCallback callback){
        mDomain = domain;
        mURL = URL;
        mApiFaceCallback = callback;
    }

    public AuthenticationFlow(String domain, String URL, AuthVoiceCallback callback){
        mDomain = domain;
        mURL = URL;
        mApiVoiceCallback = callback;
    }

    @Override
    public Engine doInBackground(String... strings) {
        // Use OkHttp
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(mDomain + mURL)
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .build();

        // Try to make the call
        try {
            Response response = client.newCall(request).execute();
            JSONObject responseJson = new JSONObject(response.body().string());
            boolean success = responseJson.getBoolean("status");

            // Stays null when the flow array is empty or its first entry is neither "face" nor
            // "voice", and that null reaches the callback with a true status.
            Engine flow = null;

            if (success) {
                // Only a success carries the flow; a refusal may come without "data".
                JSONObject responseData = responseJson.getJSONObject("data");
                // A success reply without a "flow" array throws JSONException, which the catch
                // reports as SOME_PROBLEM_OCCURRED.
                if (responseData.getJSONArray("flow").length() > 0) {
                    // Only the first engine in the list counts: a flow of ["voice","face"] yields
                    // Engine.Voice.
                    switch (responseData.getJSONArray("flow").getString(0)) {
                        case "face":
                            flow = Engine.Face;
                            break;

                        case "voice":
                            flow = Engine.Voice;
                            break;
                    }
                }

                // Only one callback field was set by the constructor, so the first non-null match
                // is the caller's callback.
                if (mApiUserCallback != null) {
                    mApiUserCallback.authFlowCallback(true, flow, responseJson, null);
                } else if (mApiFaceCallback != null) {
                    mApiFaceCallback.authFlowCallback(true, flow, responseJson, null);
                } else if (mApiVoiceCallback != null) {
                    mApiVoiceCallback.authFlowCallback(true, flow, responseJson, null);
                }
            } else {
                // A false status passes neither the reply nor a flow, only SOME_PROBLEM_OCCURRED.
                if (mApiUserCallback != null) {
                    mApiUserCallback.authFlowCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
                } else if (mApiFaceCallback != null) {
                    mApiFaceCallback.authFlowCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
                } else if (mApiVoiceCallback != null) {
                    mApiVoiceCallback.authFlowCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // A failed request or a malformed reply reaches the caller like a refusal.
            if (mApiUserCallback != null) {
                mApiUserCallback.authFlowCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
            } else if (mApiFaceCallback != null) {
                mApiFaceCallback.authFlowCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
            } else if (mApiVoiceCallback != null) {
                mApiVoiceCallback.authFlowCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
            }
        }
        // The AsyncTask result is always null, so callers get the flow only from the callback.
        return null;
    }
}
