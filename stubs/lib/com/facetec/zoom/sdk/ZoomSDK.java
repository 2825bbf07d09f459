/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk), a proprietary face-scan SDK: its
 * licence check, kept in force. This stand-in holds no licence, so every initialisation completes,
 * on the main thread, with false; the look and audit-trail settings are only kept.
 */
package com.facetec.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class ZoomSDK {
    private static final String TAG = "ZoomSDK";

    private static ZoomAuditTrailType auditTrailType;
    private static ZoomCustomization customization;

    public interface InitializeCallback {
        void onCompletion(boolean successful);
    }

    private ZoomSDK() {
    }

    public static void initialize(Context context, String deviceLicenseKey, String publicFaceMapEncryptionKey,
                                  boolean preloadZoomSDK, InitializeCallback callback) {
        refuse(callback);
    }

    public static void initializeWithLicense(Context context, String licenseText, String deviceLicenseKey,
                                             String publicFaceMapEncryptionKey, boolean preloadZoomSDK,
                                             InitializeCallback callback) {
        refuse(callback);
    }

    private static void refuse(InitializeCallback callback) {
        Log.w(TAG, "No valid licence: the SDK stays uninitialised");
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompletion(false));
    }

    public static void setAuditTrailType(ZoomAuditTrailType type) {
        auditTrailType = type;
    }

    public static void setCustomization(ZoomCustomization zoomCustomization) {
        customization = zoomCustomization;
    }
}
