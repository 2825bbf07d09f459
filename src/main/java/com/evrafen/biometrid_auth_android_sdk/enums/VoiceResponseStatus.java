package com.evrafen.biometrid_auth_android_sdk.enums;

/**
 * The outcome of a voice request, mapped from the server's data.message by
 * BiometridAuthVoice.evaluateResponseStatus.
 */
public enum VoiceResponseStatus {
    SessionCompletedWithSuccess,
    SessionFailed,
    AudioSubmittedWithSuccess,
    VoiceAlreadyEnrolled,
    VoiceNotEnrolled,
    NoVoiceEngineConfigurationAvailable,
    RequestLimitReached,
    ProblemOccurred
}
