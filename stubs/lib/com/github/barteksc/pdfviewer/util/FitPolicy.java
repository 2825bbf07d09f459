// Stand-in for the AndroidPdfViewer library's FitPolicy: how PDFView scales pages to the view.
// Only the policy the app picks is here; without one, pages fit the view's width.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    /** The whole page fits inside the view. */
    BOTH
}
