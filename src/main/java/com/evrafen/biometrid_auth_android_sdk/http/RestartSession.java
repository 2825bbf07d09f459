/*
 * Issues a GET to domain plus path with the key and secret headers. The JSON reply goes to
 * whichever of three callback types the task was built with. Each constructor sets exactly one
 * callback field, so the if-else chains in doInBackground call at most one of them. A task built
 * with a null callback reports to none. Unlike the other requests here, it uses a plain
 * OkHttpClient and checks the HTTP code before parsing.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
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

public class RestartSession extends AsyncTask<String, Void, Void> {

    /**
     * At most one of these three is non-null, and the constructor that was used decides which.
     */
    private AuthUserCallback apiUserCallback;
    private AuthFaceCallback apiFaceCallback;
    private AuthVoiceCallback apiVoiceCallback;
    private String mDomain;
    private String mURL;

    public RestartSession(String domain, String url, AuthUserCallback callback){
        mDomain = domain;
        mURL = url;
        apiUserCallback = callback;
    }
    public RestartSession(String domain, String url, AuthFaceCallback callback){
        mDomain = domain;
        mURL = url;
        apiFaceCallback = callback;
    }
    public RestartSession(String domain, String url, AuthVoiceCallback callback){
        mDomain = domain;
        mURL = url;
        apiVoiceCallback = callback;
    }

    @Override
    public Void doInBackground(String... strings) {

        OkHttpClient client = new OkHttpClient();

        // No method is set on the builder, so OkHttp sends a GET with no body.
        Request request = new Request.Builder()
                .url(mDomain + mURL)
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .build();

        try {
            Response response = client.newCall(request).execute();
            // A non-2xx response becomes an IOException, so it is reported as a failure below.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            // Any body that parses as a JSON object counts as success, and its own "status" field
            // is not read. A body that is not a JSON object throws JSONException and is reported
            // as a failure.
            JSONObject jsonPayload = new JSONObject(response.body().string());
            // The checks run in user, face, voice order, but only one callback is non-null.
            if(apiUserCallback != null){
                apiUserCallback.restartSessionCallback(true, jsonPayload, null);
            }else if(apiFaceCallback != null){
                apiFaceCallback.restartSessionCallback(true, jsonPayload, null);
            }else if(apiVoiceCallback != null){
                apiVoiceCallback.restartSessionCallback(true, jsonPayload, null);
            }


        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // The failure path checks the callbacks in the same order, so it reaches the same
            // callback that success would have.
            if(apiUserCallback != null){
                apiUserCallback.restartSessionCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
            }else if(apiFaceCallback != null){
                apiFaceCallback.restartSessionCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
            }else if(apiVoiceCallback != null){
                apiVoiceCallback.restartSessionCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
            }
        }

        // Nothing is returned; the Void result type means callers learn the outcome only from the
        // callback, which runs on the worker thread.
        return null;
    }
}
