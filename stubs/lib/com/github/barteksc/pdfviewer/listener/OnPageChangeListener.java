// Stand-in for the AndroidPdfViewer library's OnPageChangeListener: told the 0-based page shown
// and the page count, on load and when the shown page changes.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
