/*
 * Fetches a liveness session token over HTTPS on an AsyncTask and hands it to a
 * SessionTokenCallback. getSessionToken starts the task, which sends a GET with the REST API key
 * and secret taken from the BiometridAuth singleton. It parses the JSON body and calls onResponse
 * with the token field only when the status field is true, otherwise onError.
 */
package com.evrafen.biometrid_auth_android_sdk.liveness;

import android.os.AsyncTask;
import android.util.Log;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LivenessNetworkHelper {

    interface SessionTokenCallback {
        void onResponse(String token);

        void onError();
    }

    public static void getSessionToken(SessionTokenCallback callback) {
        new GetSessionToken(callback).execute();
    }

    private static class GetSessionToken extends AsyncTask<Void, Void, Void> {
        SessionTokenCallback mCallback;

        public GetSessionToken(SessionTokenCallback callback) {
            mCallback = callback;
        }

        /**
         * Both callback methods are called from this background thread, so a callback that updates
         * views has to switch to the main thread itself.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            OkHttpClient client = new OkHttpClient();
            Request getRequest = new Request.Builder().
                    header("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey()).
                    header("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret()).
                    header("X-Device-License-Key", "ZOOM_LICENSE_KEY").
                    url("https://api.zoomauth.com/api/v2/biometrics/session-token").
                    build();

            Response response;
            try {
                // A derived client with 15-second read, connect and write timeouts sends the call
                // synchronously, which is possible because this already runs off the main thread.
                response = client.newBuilder().readTimeout(15, TimeUnit.SECONDS).connectTimeout(15, TimeUnit.SECONDS).
                        writeTimeout(15, TimeUnit.SECONDS).build().newCall(getRequest).execute();

                // A null body, a body that isn't JSON, or one that has no status or token field
                // all throw, and the catch below turns them into onError.
                JSONObject sessionTokenObj = new JSONObject(Objects.requireNonNull(response.body()).string());
                Boolean status = sessionTokenObj.getBoolean("status");
                Log.d("LivenessGetSessionToken", "doInBackground: status = " + status);
                if (status) {
                    String token = sessionTokenObj.getString("token");
                    mCallback.onResponse(token);
                } else {
                    mCallback.onError();
                }
            } catch (Exception e) {
                mCallback.onError();
            }

            return null;

        }
    }
}
