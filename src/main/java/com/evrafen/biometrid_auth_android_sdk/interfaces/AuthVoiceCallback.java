/*
 * Declares the callbacks a voice flow reports through. Each one carries a success flag and an
 * Errors value, and most also carry the JSON response. The init and submit callbacks add the
 * session type, and submit also adds a status and message.
 */
package com.evrafen.biometrid_auth_android_sdk.interfaces;

import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.enums.VoiceResponseStatus;

import org.json.JSONObject;

/**
 * The interface used to provide your voice callback (registration and identification) as well as errors.
 */
public interface AuthVoiceCallback {

    void authFlowCallback(boolean success, Engine engine, JSONObject rspObj, Errors error);
    void restartSessionCallback(boolean success, JSONObject rspObj, Errors error);
    void authVoiceInitCallback(boolean success, SessionType sType, String recText, JSONObject rspObj, Errors error);
    /**
     * Unlike the others, this callback has no JSON response, only the path of the recorded audio
     * file.
     */
    void authRecordAudioCallback(boolean success, String audioFilePath, Errors error);
    void authSubmitAudioCallback(boolean success, SessionType sType, VoiceResponseStatus status, String message, JSONObject rspObj, Errors error);

}
