/*
 * Asks the server whether a voice session is pending, using a GET request with the REST key and
 * secret headers. If the reply has "data", its prompt code is stored in the BiometridAuthVoice
 * singleton as the audio file name and then reported through authVoiceInitCallback. Without
 * "data", this task makes no call itself and starts a StartDialogue task, giving it the same
 * session type and callback. Everything runs on the worker thread, and the result is Void.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthVoice;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceIsPending extends AsyncTask<String, Void, Void> {

    private AuthVoiceCallback mCallback;
    /**
     * mId is used only to build the dialogue path when no pending session is found.
     */
    private String mDomain, mURL, mId;
    private SessionType mSessionType;

    public VoiceIsPending(String domain, String URL, String id, SessionType sessionType, AuthVoiceCallback callback) {
        this.mDomain = domain;
        this.mURL = URL;
        this.mId = id;
        this.mCallback = callback;
        this.mSessionType = sessionType;
    }

    @Override
    protected Void doInBackground(String... strings) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        Request request = new Request.Builder()
                .url(mDomain + mURL)
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .build();

        try {
            Response response = client.newCall(request).execute();

            JSONObject jsonObject = new JSONObject(response.body().string());
            if (jsonObject.getBoolean("status")) {
                // A "data" object marks a pending prompt; without it, a new dialogue is started
                // instead.
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Stays null when "data" has no "promptCode"; that null is still stored as the
                    // file name and reported as the prompt.
                    String promptCode = null;
                    if (data.has("promptCode")) {
                        promptCode = data.getString("promptCode");
                    }
                    // The file name is set before the callback, so code run by the callback
                    // already sees the new value.
                    BiometridAuthVoice.getInstance().setAudioFileName(promptCode);
                    mCallback.authVoiceInitCallback(true, mSessionType, promptCode, jsonObject, null);
                } else {
                    // For example, id "42" gives
                    // "users/42/dialogue/" + session name + "/voice". The domain comes from
                    // getRestApiURL, not mDomain.
                    String dialogueUrl = "users/" + mId + "/dialogue/" + mSessionType.getName() + "/voice";
                    // The new task reports through the same callback, so the caller gets one
                    // result from either path.
                    new StartDialogue(BiometridAuth.getInstance().getRestApiURL(), dialogueUrl, mSessionType, mCallback).execute();
                }

            } else {
                // A false status reports failure with a null prompt, and so does a caught
                // exception, without a payload.
                mCallback.authVoiceInitCallback(false, mSessionType, null, jsonObject, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            mCallback.authVoiceInitCallback(false, mSessionType, null, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        // There is nothing to return; results go only through the callback.
        return null;
    }
}
