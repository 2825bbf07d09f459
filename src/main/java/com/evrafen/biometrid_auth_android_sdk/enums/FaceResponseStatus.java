package com.evrafen.biometrid_auth_android_sdk.enums;

/**
 * The outcome of a face request, mapped from the server's data.message by
 * BiometridAuthFace.evaluateResponseStatus.
 */
public enum FaceResponseStatus {
    SessionCompletedWithSuccess,
    SessionFailed,
    FaceAlreadyDetectedOnGallery,
    FaceAlreadyEnrolled,
    FaceNotEnrolled,
    NoFaceConfigurationFound,
    RequestLimitReached,
    ProblemOccurred
}
