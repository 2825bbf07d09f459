package com.evrafen.biometrid_auth_android_sdk.interfaces;

import com.evrafen.biometrid_auth_android_sdk.enums.Errors;

/**
 * The interface used to provide a callback from your initialization request as well as errors.
 */
public interface AuthInitializationCallback {

    /**
     * The customerId from this result is the one later reported by livenessDetectionResult.
     */
    void authInitCallback(boolean success, String customerId, Errors error);

}
