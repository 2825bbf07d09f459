/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk): what a completed session captured, the
 * face map and the audit-trail images. The compressed audit trail is worked out from the images
 * (JPEG, base64). The constructor is public for tests (see ZoomSessionResult).
 */
package com.facetec.zoom.sdk;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class ZoomFaceBiometricMetrics {
    private static final int AUDIT_JPEG_QUALITY = 60;

    private final byte[] faceMap;
    private final ArrayList<Bitmap> auditTrail;

    public ZoomFaceBiometricMetrics(byte[] faceMap, ArrayList<Bitmap> auditTrail) {
        this.faceMap = faceMap;
        this.auditTrail = auditTrail;
    }

    public String getFaceMapBase64() {
        return Base64.encodeToString(faceMap, Base64.NO_WRAP);
    }

    public ArrayList<Bitmap> getAuditTrail() {
        return auditTrail;
    }

    public String[] getAuditTrailCompressedBase64() {
        String[] compressed = new String[auditTrail.size()];
        for (int i = 0; i < compressed.length; i++) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            auditTrail.get(i).compress(Bitmap.CompressFormat.JPEG, AUDIT_JPEG_QUALITY, jpeg);
            compressed[i] = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        }
        return compressed;
    }
}
