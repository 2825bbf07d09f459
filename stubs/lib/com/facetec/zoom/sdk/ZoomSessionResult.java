/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk): the result of one session. The
 * constructor is public so that a test, standing behind the licence check, can hand the app the
 * result a completed session returns.
 */
package com.facetec.zoom.sdk;

public final class ZoomSessionResult {
    private final ZoomSessionStatus status;
    private final String sessionId;
    private final ZoomFaceBiometricMetrics faceMetrics;

    public ZoomSessionResult(ZoomSessionStatus status, String sessionId, ZoomFaceBiometricMetrics faceMetrics) {
        this.status = status;
        this.sessionId = sessionId;
        this.faceMetrics = faceMetrics;
    }

    public ZoomSessionStatus getStatus() {
        return status;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** Null unless the session completed. */
    public ZoomFaceBiometricMetrics getFaceMetrics() {
        return faceMetrics;
    }
}
