/*
 * Uploads a compressed copy of a stored photo, plus the current liveness id when one is set, as a
 * multipart POST to domain plus path. It reports the JSON reply through
 * findUserFacePropertiesCallback. doInBackground calls generateBody while it builds the request,
 * so image compression also runs on the worker thread. The key and secret headers come from the
 * BiometridAuth singleton. Unlike network and parse failures, a false status still hands the
 * parsed payload to the callback.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthDocs;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthFace;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FindFaceProperties extends AsyncTask<Void, Void, JSONObject> {

    private AuthFaceCallback mCallback;
    /**
     * This is the declared content type of the photo part. The bytes themselves come from
     * compressImage, not straight from the file.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
    private String mDomain, mURL, mFileLocation;

    public FindFaceProperties(String domain, String url, String fileName, AuthFaceCallback callback){
        mDomain = domain;
        mURL = url;
        // The file location is only stored here and is handed to compressImage when the body is
        // built in doInBackground, not when the task is created.
        mFileLocation = fileName;
        mCallback = callback;
    }

    @Override
    public JSONObject doInBackground(Void... voids) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        Request request = new Request.Builder()
                .url(mDomain + mURL)
                .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .post(generateBody())
                .build();
        try{
            Response response = client.newCall(request).execute();
            // string() reads the whole body at once. A null body throws NullPointerException,
            // which is outside the caught exception types.
            String rawMessage = Objects.requireNonNull(response.body()).string();
            JSONObject jsonPayload = new JSONObject(rawMessage);

            // getBoolean throws JSONException when "status" is absent or not boolean, and that
            // lands in the catch below with no payload.
            if(jsonPayload.getBoolean("status")){
                mCallback.findUserFacePropertiesCallback(true, jsonPayload, null);
            }else{
                mCallback.findUserFacePropertiesCallback(false, jsonPayload, Errors.SOME_PROBLEM_OCCURRED);
            }
        }catch (IOException | JSONException e){
            // A network or JSON failure is reported like a refusal, without a payload.
            e.printStackTrace();
            mCallback.findUserFacePropertiesCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }

        return null;
    }

    private RequestBody generateBody() {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        // The part's file name is always "photo.jpeg", whatever the local file is called.
        String fileName = "photo";

        multipartBuilder.addFormDataPart(
                "photo",
                fileName + ".jpeg",
                RequestBody.create(
                        BiometridAuthDocs.getInstance().compressImage(mFileLocation),
                        MEDIA_TYPE
                )
        );

        // The liveness id is read from the BiometridAuthFace singleton at send time. If it is null
        // or empty the field is left out, so the request carries only the photo.
        if (BiometridAuthFace.getInstance().getLivenessId() != null &&
                !BiometridAuthFace.getInstance().getLivenessId().isEmpty()) {
            multipartBuilder.addFormDataPart(
                    "livenessId",
                    BiometridAuthFace.getInstance().getLivenessId()
            );
        }


        return multipartBuilder.build();
    }
}
