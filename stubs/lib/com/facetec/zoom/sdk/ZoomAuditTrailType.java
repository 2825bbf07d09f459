/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk): the height of the audit-trail images.
 */
package com.facetec.zoom.sdk;

public enum ZoomAuditTrailType {
    HEIGHT_640
}
