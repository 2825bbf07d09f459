/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk): the session launcher. No session can
 * run without a licence (see ZoomSDK), so a launch ends at once, on the main thread, with
 * NON_PRODUCTION_MODE_LICENSE_INVALID handed to the processor. A session's activity result carries
 * its status under EXTRA_STATUS.
 */
package com.facetec.zoom.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class ZoomSessionActivity {
    public static final String EXTRA_STATUS = "com.facetec.zoom.sdk.STATUS";

    private ZoomSessionActivity() {
    }

    public static void createAndLaunchZoomSession(Context context, ZoomFaceMapProcessor processor) {
        ZoomSessionResult refused =
                new ZoomSessionResult(ZoomSessionStatus.NON_PRODUCTION_MODE_LICENSE_INVALID, "", null);
        // Nothing waits on the answer: no session screen was opened.
        ZoomFaceMapResultCallback unanswered = new ZoomFaceMapResultCallback() {
            @Override
            public void succeed() {
            }

            @Override
            public void cancel() {
            }
        };
        new Handler(Looper.getMainLooper())
                .post(() -> processor.processZoomSessionResultWhileZoomWaits(refused, unanswered));
    }

    /** A session token changes nothing while the licence is missing. */
    public static void createAndLaunchZoomSession(Context context, ZoomFaceMapProcessor processor,
                                                  String sessionToken) {
        createAndLaunchZoomSession(context, processor);
    }

    public static ZoomSessionResult getZoomSessionResultFromActivityResult(Intent data) {
        String status = data.getStringExtra(EXTRA_STATUS);
        return status == null ? null : new ZoomSessionResult(ZoomSessionStatus.valueOf(status), "", null);
    }
}
