/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk): the app's side of a session, handed
 * each session result while the session screen waits for the callback's answer.
 */
package com.facetec.zoom.sdk;

public interface ZoomFaceMapProcessor {
    void processZoomSessionResultWhileZoomWaits(ZoomSessionResult zoomSessionResult,
                                                ZoomFaceMapResultCallback faceMapResultCallback);
}
