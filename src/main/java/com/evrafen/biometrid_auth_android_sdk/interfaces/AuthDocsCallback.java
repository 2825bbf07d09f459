package com.evrafen.biometrid_auth_android_sdk.interfaces;

import com.evrafen.biometrid_auth_android_sdk.enums.Errors;

import org.json.JSONObject;

/**
 * The interface used to provide a callback from your Document Verification request (validation and entity checking) as well as errors.
 */
public interface AuthDocsCallback {

    /**
     * validateDocCallback reports document validation, and validateEntityCallback reports the
     * entity check that follows it.
     */
    void validateDocCallback(boolean success, JSONObject rspObj, Errors error);
    void validateEntityCallback(boolean success, JSONObject rspObj, Errors error);

}
