/*
 * Stand-in for the CheckView library (cdflynn.android.library.checkview): a View that draws a
 * check mark, scaled to its size, once check() is called, and nothing after uncheck().
 */
package cdflynn.android.library.checkview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The finished mark appears as soon as check() is called, where the library animates the stroke
 * in, and its colour is fixed rather than taken from attributes.
 */
public class CheckView extends View {
    private static final int CHECK_COLOR = Color.parseColor("#4CAF50");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean checked;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(CHECK_COLOR);
    }

    public void check() {
        checked = true;
        invalidate();
    }

    public void uncheck() {
        checked = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!checked) {
            return;
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        paint.setStrokeWidth(Math.min(w, h) / 10f);
        path.rewind();
        path.moveTo(left + w * 0.2f, top + h * 0.55f);
        path.lineTo(left + w * 0.42f, top + h * 0.75f);
        path.lineTo(left + w * 0.8f, top + h * 0.3f);
        canvas.drawPath(path, paint);
    }
}
