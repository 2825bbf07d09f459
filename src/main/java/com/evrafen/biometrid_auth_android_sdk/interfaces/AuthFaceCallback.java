package com.evrafen.biometrid_auth_android_sdk.interfaces;

import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.FaceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The interface used to provide a callback from your facial request (registration and identification) as well as errors.
 * It also provides the result of the liveness check.
 */
public interface AuthFaceCallback extends Serializable {

    //Registration and identification
    void authFlowCallback(boolean success, Engine engine, JSONObject rspObj, Errors error);
    /**
     * The interface is Serializable, so an implementation can be put in a Bundle or Intent only if
     * its own fields are serializable too.
     */
    void restartSessionCallback(boolean success, JSONObject rspObj, Errors error);
    /**
     * The session type and face status are reported separately from the raw response rspObj.
     */
    void analyzeFaceCallback(boolean success, SessionType sType, FaceResponseStatus status, JSONObject rspObj, Errors error);
    void findUserByFaceCallback(boolean success, String userId, JSONObject rspObj, Errors error);
    void findUserFacePropertiesCallback(boolean success, JSONObject rspObj, Errors error);

    //Liveness
    void livenessDetectionResult(boolean success, String customerId, String session, Errors error);
}
