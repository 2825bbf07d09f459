/*
 * Fetches the user's enrollment state for each biometric engine with a GET request that carries
 * the SDK's REST key and secret. Each entry of the reply's "data" array goes through filterEngine
 * and filterLanguage into one EnrollStatusResponse, which is then handed to userStatusCallback.
 * The callback is called from doInBackground, so it runs on the AsyncTask worker thread, and the
 * task result itself is always null.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.Language;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatus extends AsyncTask<String, Void, JSONObject> {

    private String mDomain;
    private String mURL;
    private AuthUserCallback mCallback;
    /**
     * Created once in the constructor and filled during the single run of doInBackground; entries
     * added before a parse error are kept but are not passed on, because the failure callback gets
     * null.
     */
    private EnrollStatusResponse mEnrollStatusResponse;

    public UserStatus(String domain, String URL, AuthUserCallback callback) {
        this.mDomain = domain;
        this.mURL = URL;
        this.mCallback = callback;
        this.mEnrollStatusResponse = new EnrollStatusResponse();
    }

    @Override
    public JSONObject doInBackground(String... strings) {

        // Each run builds its client from the shared network settings singleton.
        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        // Domain and path are joined with no separator, so together they must already form a valid
        // URL.
        Request request = new Request.Builder()
                .url(mDomain + mURL)
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .build();

        try {
            Response response = client.newCall(request).execute();
            // The whole body is read as a string; the HTTP status code is not checked, so a JSON
            // error body is parsed like a normal reply, and a non-JSON body throws JSONException.
            JSONObject jsonObject = new JSONObject(response.body().string());
            // A missing or non-boolean "status" throws JSONException, which is caught below and
            // reported as a failure.
            if (jsonObject.getBoolean("status")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Every entry needs "type" and "enrolled". For example, with three entries where
                // the second lacks "enrolled", the first is added, then JSONException stops the
                // loop and the failure callback runs.
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An unrecognised type still adds an entry, with a null engine.
                    Engine engine = filterEngine(jsonArray.getJSONObject(i).getString("type"));
                    boolean isEnroll = jsonArray.getJSONObject(i).getBoolean("enrolled");
                    // "language" is optional; without it the entry is stored with a null language.
                    if (jsonArray.getJSONObject(i).has("language")) {
                        Language language = filterLanguage(jsonArray.getJSONObject(i).getString("language"));
                        mEnrollStatusResponse.addInstance(engine, isEnroll, language);
                    } else {
                        mEnrollStatusResponse.addInstance(engine, isEnroll, null);
                    }
                }
                mCallback.userStatusCallback(true, mEnrollStatusResponse, jsonObject, null);
            } else {
                mCallback.userStatusCallback(false, null, jsonObject, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            mCallback.userStatusCallback(false, null, null, Errors.SOME_PROBLEM_OCCURRED);
        }


        // Results reach the caller only through the callback.
        return null;
    }

    /**
     * Exact, case-sensitive match on the three known names, so "Face" or "voice " give null.
     */
    private Engine filterEngine(String engineString) {
        switch (engineString) {
            case "voice":
                return Engine.Voice;
            case "face":
                return Engine.Face;
            case "document":
                return Engine.Document;
            default:
                return null;
        }
    }

    /**
     * Only "en", "es" and "pt" are mapped; any other code, such as "fr", gives null.
     */
    private Language filterLanguage(String language) {
        switch (language) {
            case "en":
                return Language.English;
            case "es":
                return Language.Spanish;
            case "pt":
                return Language.Portuguese;
            default:
                return null;
        }
    }
}
