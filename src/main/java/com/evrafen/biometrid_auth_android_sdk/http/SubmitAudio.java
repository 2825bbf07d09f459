/*
 * Uploads a recorded WAV file with the selected language as a multipart POST and reports the
 * evaluated result through authSubmitAudioCallback. Each callback is tagged with the session type
 * from the constructor. A true status reads the optional next promptCode, stores it on the
 * BiometridAuthVoice singleton and calls evaluateResponseStatus on the payload. Every failure
 * instead reports VoiceResponseStatus.ProblemOccurred. Network errors are caught apart from parse
 * errors, so only parse errors can pass a partly read payload.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;
import android.util.Log;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthVoice;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.enums.VoiceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitAudio extends AsyncTask<Void, Void, VoiceResponseStatus>{

    private AuthVoiceCallback mCallback;
    private String mDomain, mURL, mAudioLocation;
    /**
     * This is the content type attached to the audio part, not to the request as a whole.
     */
    private MediaType mMediaType = MediaType.parse("audio/x-wav; charset=utf-8");
    private SessionType mSessionType;

    /**
     * audioFileLoc is used both as the path to read and as the file name sent in the audio part.
     */
    public SubmitAudio(String domain, String url, String audioFileLoc, SessionType sessionType, AuthVoiceCallback callback){
        mDomain = domain;
        mURL = url;
        mSessionType = sessionType;
        mAudioLocation = audioFileLoc;
        mCallback = callback;
    }

    @Override
    public VoiceResponseStatus doInBackground(Void... voids) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        String boundary = "-------------" + System.currentTimeMillis();

        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .addHeader("Content-type", "multipart/form-data; boundary=" + boundary)
                .url(mDomain + mURL)
                .post(generateBody())
                .build();
        try {
            Response response = client.newCall(request).execute();
            // This is declared outside the inner try so the JSONException handler can pass a
            // payload that parsed but lacked a needed field.
            JSONObject jsonPayload = null;
            try {
                // A null body throws NullPointerException here, which neither catch below handles.
                jsonPayload = new JSONObject(response.body().string());
                if(jsonPayload.getBoolean("status")){

                    // A true status must carry a data object; without one, JSONException goes to
                    // the inner catch with the parsed payload.
                    JSONObject dataPayload = jsonPayload.getJSONObject("data");
                    // A missing promptCode gives null, which is still stored on the voice
                    // singleton and passed to the callback.
                    String promptCode = dataPayload.has("promptCode") ? dataPayload.getString("promptCode") : null;
                    BiometridAuthVoice.getInstance().setAudioFileName(promptCode);
                    // evaluateResponseStatus runs on the worker thread with the full payload, and
                    // its result becomes the third callback argument.
                    mCallback.authSubmitAudioCallback(true, mSessionType, BiometridAuthVoice.getInstance().evaluateResponseStatus(jsonPayload), promptCode, jsonPayload, null);
                }else{
                    // A false status must carry data.message. Without it a JSONException is thrown
                    // here and reported as a failure below.
                    String msg = jsonPayload.getJSONObject("data").getString("message");
                    // The log tag is the HTTP status code, for example "400" for code 400. The
                    // text is the reason phrase, a dash and the server's message.
                    Log.e(String.valueOf(response.code()), response.message() + " - " + msg);

                    mCallback.authSubmitAudioCallback(false, mSessionType, VoiceResponseStatus.ProblemOccurred, null, jsonPayload, Errors.SOME_PROBLEM_OCCURRED);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                // jsonPayload is null here if the body was not a JSON object, otherwise it is the
                // object whose status or data could not be read.
                mCallback.authSubmitAudioCallback(false, mSessionType, VoiceResponseStatus.ProblemOccurred, null, jsonPayload, Errors.SOME_PROBLEM_OCCURRED);
            }

        } catch (IOException e) {
            // A network failure is reported like a refusal, without a payload.
            e.printStackTrace();
            mCallback.authSubmitAudioCallback(false, mSessionType, VoiceResponseStatus.ProblemOccurred, null, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        // Always null; the outcome reaches the caller only through the callback.
        return null;
    }

    /**
     * The audio part is read from the file at mAudioLocation when the body is written. The
     * language field comes from the voice singleton when the body is built, so both must be ready
     * before the task runs.
     */
    private RequestBody generateBody() {

        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("audio", mAudioLocation, RequestBody.create(new File(mAudioLocation), mMediaType))
                .addFormDataPart("language", BiometridAuthVoice.getInstance().getLanguage().getKey())
                .build();
    }
}
