// Stand-in for the AndroidPdfViewer library's PDFView: a plain PDF view. load() reads the page
// count and page sizes with OpenPDF, fits the pages to the view (zoom 1), stacks them
// vertically, shows the default page and reports it. Pages are drawn as plain white sheets; a
// vertical drag scrolls. Position state (page sizes, zoom, offsets) is what the real view reports.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

public class PDFView extends View {
    private static final String TAG = "PDFView";

    private final Paint pagePaint = new Paint();
    private Configurator config;
    // Page sizes in PDF points, as read, and fitted to the view at zoom 1.
    private SizeF[] originalSizes = new SizeF[0];
    private SizeF[] pageSizes = new SizeF[0];
    // Top of each page's slot and the slot's height; with auto spacing a slot is at least the
    // view's height and the page sits in its middle.
    private float[] slotTops = new float[0];
    private float[] slotHeights = new float[0];
    private float contentWidth;
    private float contentHeight;
    private boolean shown;
    private float zoom = 1f;
    private float currentXOffset;
    private float currentYOffset;
    private int currentPage;
    private float lastTouchY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    /** The 0-based page's size in view pixels at zoom 1; 0x0 when there is no such page. */
    public SizeF getPageSize(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pageSizes.length ? pageSizes[pageIndex] : new SizeF(0, 0);
    }

    public float getZoom() {
        return zoom;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    /** Converts a size at the current zoom to the size at zoom 1. */
    public float toRealScale(float size) {
        return size / zoom;
    }

    private void load(Configurator configurator) {
        config = configurator;
        shown = false;
        zoom = 1f;
        currentPage = 0;
        try {
            PdfReader reader = new PdfReader(configurator.bytes);
            originalSizes = new SizeF[reader.getNumberOfPages()];
            for (int i = 0; i < originalSizes.length; i++) {
                // OpenPDF numbers pages from 1; the size is the displayed (rotated) one.
                Rectangle size = reader.getPageSizeWithRotation(i + 1);
                originalSizes[i] = new SizeF(size.getWidth(), size.getHeight());
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "Cannot open the document: " + e.getMessage());
            originalSizes = new SizeF[0];
        }
        pageSizes = new SizeF[0];
        // Fitting needs the view's size: without one, onSizeChanged shows the document.
        if (getWidth() > 0 && getHeight() > 0) {
            post(() -> show(configurator));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (config == null || w == 0 || h == 0) {
            return;
        }
        if (shown) {
            layoutPages();
            jumpToPage(currentPage);
        } else {
            Configurator configurator = config;
            post(() -> show(configurator));
        }
    }

    private void show(Configurator configurator) {
        // A later load() replaces this one.
        if (configurator != config || shown) {
            return;
        }
        shown = true;
        layoutPages();
        int page = Math.max(0, Math.min(configurator.defaultPage, pageSizes.length - 1));
        jumpToPage(page);
        if (pageSizes.length > 0 && configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(currentPage, pageSizes.length);
        }
    }

    private void layoutPages() {
        int width = getWidth();
        int height = getHeight();
        pageSizes = new SizeF[originalSizes.length];
        slotTops = new float[originalSizes.length];
        slotHeights = new float[originalSizes.length];
        contentWidth = 0;
        contentHeight = 0;
        for (int i = 0; i < originalSizes.length; i++) {
            float w = originalSizes[i].getWidth();
            float h = originalSizes[i].getHeight();
            float scale = width / w;
            if (config.fitPolicy == FitPolicy.BOTH) {
                scale = Math.min(scale, height / h);
            }
            pageSizes[i] = new SizeF(w * scale, h * scale);
            slotTops[i] = contentHeight;
            slotHeights[i] = config.autoSpacing ? Math.max(height, h * scale) : h * scale;
            contentHeight += slotHeights[i];
            contentWidth = Math.max(contentWidth, w * scale);
        }
        // Content narrower than the view is centred.
        currentXOffset = contentWidth < width ? (width - contentWidth) / 2 : 0;
    }

    private void jumpToPage(int page) {
        currentPage = page;
        if (pageSizes.length == 0) {
            currentYOffset = 0;
        } else if (contentHeight < getHeight()) {
            currentYOffset = (getHeight() - contentHeight) / 2;
        } else {
            currentYOffset = clampY(0 - slotTops[page]);
        }
        invalidate();
    }

    private float clampY(float y) {
        return Math.max(Math.min(0, getHeight() - contentHeight), Math.min(0, y));
    }

    /** The page whose slot holds the view's middle line. */
    private int pageAtCentre() {
        float centre = -currentYOffset + getHeight() / 2f;
        int page = 0;
        while (page < slotTops.length - 1 && slotTops[page] + slotHeights[page] <= centre) {
            page++;
        }
        return page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!shown || contentHeight <= getHeight()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                currentYOffset = clampY(currentYOffset + event.getY() - lastTouchY);
                lastTouchY = event.getY();
                int page = pageAtCentre();
                if (page != currentPage) {
                    currentPage = page;
                    if (config.onPageChangeListener != null) {
                        config.onPageChangeListener.onPageChanged(page, pageSizes.length);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (config.pageSnap) {
                    jumpToPage(currentPage);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (!shown) {
            return;
        }
        pagePaint.setAntiAlias(config.antialiasing);
        for (int i = 0; i < pageSizes.length; i++) {
            float left = currentXOffset + (contentWidth - pageSizes[i].getWidth()) / 2;
            float top = currentYOffset + slotTops[i] + (slotHeights[i] - pageSizes[i].getHeight()) / 2;
            canvas.drawRect(left, top, left + pageSizes[i].getWidth(), top + pageSizes[i].getHeight(), pagePaint);
        }
        if (config.scrollHandle != null && pageSizes.length > 0) {
            config.scrollHandle.draw(canvas, currentPage, getWidth());
        }
    }

    /** The options of one load, set by chained calls and applied by load(). */
    public class Configurator {
        private final byte[] bytes;
        private int defaultPage;
        private boolean autoSpacing;
        private boolean pageSnap;
        private boolean antialiasing = true;
        private FitPolicy fitPolicy;
        private OnPageChangeListener onPageChangeListener;
        private DefaultScrollHandle scrollHandle;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            this.autoSpacing = autoSpacing;
            return this;
        }

        /** Flings are not simulated; a drag scrolls. */
        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            this.pageSnap = pageSnap;
            return this;
        }

        /** The view never zooms, so a double tap has nothing to do. */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy fitPolicy) {
            this.fitPolicy = fitPolicy;
            return this;
        }

        /** Page content, annotations included, is not drawn here. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
