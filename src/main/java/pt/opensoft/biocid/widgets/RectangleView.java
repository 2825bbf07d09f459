/*
 * Dims the view except for a rectangular opening and strokes that rectangle's border. The border
 * is dashed white by default and solid green after validated, nonValidated restores dashed white,
 * and getColor reports which is current. Unlike the oval views, the border and the opening share
 * the same bounds, recomputed on every draw.
 */
package pt.opensoft.biocid.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

public class RectangleView extends View {

    /**
     * For a view at the parent's origin that is 1000 wide and 2000 tall, the opening spans x 50 to
     * 950 and y 700 to 1400.
     */
    private static final float BOX_LEFT = 0.05f;
    private static final float BOX_RIGHT = 0.95f;
    private static final float BOX_TOP = 0.35f;
    private static final float BOX_BOTTOM = 0.7f;
    private static final String OVERLAY_COLOR = "#A6000000";

    private Paint mSemiBlackPaint;
    private Paint dottedRectangle;
    private Paint mTransparentPaint;
    private Path mPath;

    private float LEFT;
    private float RIGHT;
    private float TOP;
    private float BOTTOM;

    public RectangleView(Context context) {
        super(context);
        mPath = new Path();
        initPaints();
    }

    public RectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        initPaints();
    }

    public RectangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPath = new Path();
        initPaints();
    }

    private void initPaints() {
        setDottedRectangle(new DashPathEffect(new float[]{30.f, 60.f}, 0), Color.WHITE);

        mTransparentPaint = new Paint();

        mTransparentPaint.setColor(Color.TRANSPARENT);

        mTransparentPaint.setStrokeWidth(10.f);

        mSemiBlackPaint = new Paint();

        mSemiBlackPaint.setColor(Color.TRANSPARENT);

        mSemiBlackPaint.setStrokeWidth(10.f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initBoxValues();

        // addRect appends to the reused path, so it is cleared first.
        mPath.reset();

        mPath.addRect(LEFT, TOP, RIGHT, BOTTOM, Path.Direction.CW);

        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        // The 12-pixel stroke is centred on the edge, so its outer half lies in the area that
        // drawColor dims afterwards.
        canvas.drawRect(LEFT, TOP, RIGHT, BOTTOM, dottedRectangle);
        canvas.drawRect(LEFT, TOP, RIGHT, BOTTOM, mTransparentPaint);
        canvas.drawPath(mPath, mSemiBlackPaint);

        // Clipping before drawColor keeps the overlay out of the opening.
        canvas.clipPath(mPath);
        canvas.drawColor(Color.parseColor(OVERLAY_COLOR));
    }

    private void initBoxValues() {
        LEFT = getRight() * BOX_LEFT;
        RIGHT = getRight() * BOX_RIGHT;
        TOP = getBottom() * BOX_TOP;
        BOTTOM = getBottom() * BOX_BOTTOM;
    }

    private void setDottedRectangle(PathEffect pathEffect, int color) {
        dottedRectangle = new Paint();
        dottedRectangle.setColor(color);
        dottedRectangle.setStrokeWidth(12.f);
        dottedRectangle.setStyle(Paint.Style.STROKE);
        dottedRectangle.setPathEffect(pathEffect);
    }

    public void validated() {
        setDottedRectangle(new PathEffect(), Color.GREEN);
        invalidate();
    }

    /**
     * Puts back the same 30-pixel dash, 60-pixel gap white border that initPaints sets.
     */
    public void nonValidated() {
        setDottedRectangle(new DashPathEffect(new float[]{30, 60}, 0), Color.WHITE);
        invalidate();
    }

    /**
     * Returns the border colour last set: white at start or after nonValidated, green after
     * validated.
     */
    public int getColor() {
        return dottedRectangle.getColor();
    }
}
