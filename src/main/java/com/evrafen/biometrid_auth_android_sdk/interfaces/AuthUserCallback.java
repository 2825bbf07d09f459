package com.evrafen.biometrid_auth_android_sdk.interfaces;

import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.http.EnrollStatusResponse;

import org.json.JSONObject;

/**
 * The interface used to provide the results of the user requests (creation, status, tokens,
 * languages, deletion) as well as errors.
 */
public interface AuthUserCallback {

    /**
     * userId is the id the server gave the new user; it is null when the request failed.
     */
    void createUserCallback(boolean success, String userId, JSONObject rspObj, Errors error);
    void refreshTokenCallback(boolean success, JSONObject rspObj, Errors error);
    void availableLanguagesCallback(boolean success, JSONObject rspObj, Errors error);
    void restartSessionCallback(boolean success, JSONObject rspObj, Errors error);
    void userStatusCallback(boolean success, EnrollStatusResponse status, JSONObject rspObj, Errors error);
    void deleteUserCallback(boolean success, JSONObject rspObj, Errors error);
    /**
     * Same signature as in AuthFaceCallback and AuthVoiceCallback, so one class can serve all three.
     */
    void authFlowCallback(boolean success, Engine engine, JSONObject rspObj, Errors error);
    void deleteEngineCallback(boolean success, JSONObject rspObj, Errors error);
}
