/*
 * Sends a PATCH whose JSON body carries the app token under "app_token" and reports the reply
 * through refreshTokenCallback. Network and parse failures are caught separately. An IOException
 * reports no payload. A JSONException passes whatever payload was parsed before the error, which
 * is null when the body itself was not valid JSON.
 */
package com.evrafen.biometrid_auth_android_sdk.http;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshAppToken extends AsyncTask<Void, Void, JSONObject> {

    private AuthUserCallback mCallback;

    private String mDomain;
    private String mURL;
    private String mAppToken;

    public RefreshAppToken(String domain, String url, String appToken, AuthUserCallback callback){
        mDomain = domain;
        mURL = url;
        mAppToken = appToken;
        mCallback = callback;
    }

    @Override
    public JSONObject doInBackground(Void... voids) {

        OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

        // A null token is sent as an empty string. Putting null into a JSONObject removes the key,
        // so without this the body would lack app_token altogether.
        if(mAppToken == null){
            mAppToken = "";
        }

        Request request = new Request.Builder()
                .header("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                .header("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                .url(mDomain + mURL)
                .patch(generateBody())
                .build();

        try {
            Response response = client.newCall(request).execute();
            // This is declared outside the inner try so the JSONException handler can still pass a
            // payload that parsed but lacked a usable boolean "status".
            JSONObject jsonPayload = null;
            // JSON errors are caught here, apart from network errors below. Both are reported
            // like a false status.
            try {
                // A null body makes requireNonNull throw NullPointerException, which neither catch
                // handles.
                jsonPayload = new JSONObject(Objects.requireNonNull(response.body()).string());
                if(jsonPayload.getBoolean("status")){
                    mCallback.refreshTokenCallback(true, jsonPayload, null);
                }else{
                    mCallback.refreshTokenCallback(false, jsonPayload, Errors.SOME_PROBLEM_OCCURRED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // jsonPayload is null here if the body was not a JSON object, otherwise it is the
                // parsed object whose status could not be read.
                mCallback.refreshTokenCallback(false, jsonPayload, Errors.SOME_PROBLEM_OCCURRED);
            }

        } catch (IOException e) {
            e.printStackTrace();
            mCallback.refreshTokenCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }

        return null;
    }

    private RequestBody generateBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The key is a fixed non-null name and the value a string, so this catch only
            // satisfies the checked exception.
            jsonObject.put("app_token", mAppToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the serialized object, for example {"app_token":"abc"}, sent as
        // application/json.
        return RequestBody.create(jsonObject.toString(), okhttp3.MediaType.parse("application/json"));
    }
}
