/*
 * Opens a voice dialogue by POSTing the selected language key as JSON and reports the reply
 * through authVoiceInitCallback. Every callback is tagged with the session type given at
 * construction. On a true status it takes the optional data.promptCode, stores it with
 * setAudioFileName on the BiometridAuthVoice singleton and passes it on. The class is
 * package-private, so only code in this package can create the task.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthVoice;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.enums.VoiceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class StartDialogue extends AsyncTask<Void, Void, VoiceResponseStatus> {

    private AuthVoiceCallback mCallback;
    private String mDomain, mURL;
    private SessionType mSessionType;


    /**
     * sessionType is not sent to the server; it is only echoed back in each callback so the caller
     * can tell flows apart.
     */
    StartDialogue(String domain, String url, SessionType sessionType, AuthVoiceCallback callback){
        mDomain = domain;
        mURL = url;
        mSessionType = sessionType;
        mCallback = callback;
    }

    @Override
    public VoiceResponseStatus doInBackground(Void... voids) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .url(mDomain + mURL)
                .post(generateBody())
                .build();
        // The catch takes any Exception, including a NullPointerException from a missing body.
        // Every such error ends in the same false callback with no payload, and nothing is logged.
        try {
            Response response = client.newCall(request).execute();
            JSONObject jsonPayload = new JSONObject(response.body().string());
            if(jsonPayload.getBoolean("status")){
                // A true status without a data object throws JSONException, which the broad catch
                // turns into a failure.
                JSONObject dataPayload = jsonPayload.getJSONObject("data");
                // A missing promptCode yields null, which is still handed to setAudioFileName and
                // to the callback.
                String promptCode = dataPayload.has("promptCode") ? dataPayload.getString("promptCode") : null;
                BiometridAuthVoice.getInstance().setAudioFileName(promptCode);
                mCallback.authVoiceInitCallback(true, mSessionType, promptCode, jsonPayload, null);
            }else{
                mCallback.authVoiceInitCallback(false, mSessionType, null, jsonPayload, Errors.SOME_PROBLEM_OCCURRED);
            }
        } catch (Exception e) {
            mCallback.authVoiceInitCallback(false, mSessionType, null, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        return null;
    }

    private RequestBody generateBody() {

        JSONObject jsonObject = new JSONObject();

        try {
            // The language key is read from the voice singleton when the request is built, so the
            // language must be set before the task runs.
            jsonObject.put("language", BiometridAuthVoice.getInstance().getLanguage().getKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RequestBody.create( jsonObject.toString(), okhttp3.MediaType.parse("application/json"));
    }
}
