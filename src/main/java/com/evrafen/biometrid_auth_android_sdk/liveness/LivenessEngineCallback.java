package com.evrafen.biometrid_auth_android_sdk.liveness;

import com.evrafen.biometrid_auth_android_sdk.enums.Errors;

/**
 * Results of the liveness requests that LivenessSurface sends: whether liveness is enabled (with
 * the token to use), and whether a face scan was judged live.
 */
public interface LivenessEngineCallback {

    void livenessStatusCallback(boolean isEnabled, String livenessToken, Errors error);
    void livenessVerificationCallback(boolean result, Errors error);
}
