// Stand-in for the AndroidPdfViewer library's DefaultScrollHandle: the page number PDFView shows
// at its right edge.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DefaultScrollHandle {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float margin;

    public DefaultScrollHandle(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(16 * density);
        margin = 8 * density;
    }

    /** Draws the 1-based number of the page shown; called by PDFView. */
    public void draw(Canvas canvas, int page, int viewWidth) {
        String text = String.valueOf(page + 1);
        canvas.drawText(text, viewWidth - margin - paint.measureText(text), margin + paint.getTextSize(), paint);
    }
}
