/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk): how the app tells a waiting session
 * whether its face map passed.
 */
package com.facetec.zoom.sdk;

public interface ZoomFaceMapResultCallback {
    void succeed();

    void cancel();
}
