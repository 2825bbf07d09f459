/*
 * Draws a dimmed overlay with an oval opening and a dashed white oval outline. validated turns the
 * outline solid green, and getColor reports the current outline colour. The bounds are fractions
 * of the view's right and bottom edges, recomputed at each draw from the constants below.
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

public class OvalView extends View {

    private static final String OVERLAY_COLOR = "#A6000000";

    /**
     * For a view at the parent's origin that is 1000 wide and 2000 tall, the opening spans x 100
     * to 840 and y 240 to 1540.
     */
    private static final float BOX_LEFT = 0.1f;
    private static final float BOX_RIGHT = 0.84f;
    private static final float BOX_TOP = 0.12f;
    private static final float BOX_BOTTOM = 0.77f;
    /**
     * The outline sits just inside the opening: for the same size it runs x 102.5 to 837.5 and y
     * about 245 to 1535.
     */
    private static final float OVAL_LEFT = 0.1025f;
    private static final float OVAL_RIGHT = 0.8375f;
    private static final float OVAL_TOP = 0.122499995f;
    private static final float OVAL_BOTTOM = 0.7675f;

    private Paint mSemiBlackPaint;
    private Paint dottedOval;
    private Paint mTransparentPaint;
    private Path mPath;

    private float LEFT;
    private float RIGHT;
    private float TOP;
    private float BOTTOM;

    private float LEFT_OVAL;
    private float RIGHT_OVAL;
    private float TOP_OVAL;
    private float BOTTOM_OVAL;

    public OvalView(Context context) {
        super(context);
        mPath = new Path();
        initPaints();
    }

    public OvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        initPaints();
    }

    public OvalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPath = new Path();
        initPaints();
    }

    /**
     * Begins dashed white. Once validated has run, no method here brings the outline back to this
     * state.
     */
    private void initPaints() {
        setOval(new DashPathEffect(new float[]{30.f, 60.f}, 0.f), Color.WHITE);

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

        // Clears the reused path, since addOval appends to whatever it already holds.
        mPath.reset();

        mPath.addOval(LEFT, TOP, RIGHT, BOTTOM, Path.Direction.CW);

        // The inverse fill makes the path cover the area outside the oval, which the clip keeps
        // for the overlay.
        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        canvas.drawOval(LEFT_OVAL, TOP_OVAL, RIGHT_OVAL, BOTTOM_OVAL, dottedOval);
        canvas.drawOval(LEFT, TOP, RIGHT, BOTTOM, mTransparentPaint);
        canvas.drawPath(mPath, mSemiBlackPaint);

        // Clipping first limits the overlay to the outside of the oval. The outline drawn above is
        // not clipped.
        canvas.clipPath(mPath);
        canvas.drawColor(Color.parseColor(OVERLAY_COLOR));
    }

    private void initBoxValues() {
        LEFT = getRight() * BOX_LEFT;
        RIGHT = getRight() * BOX_RIGHT;
        TOP = getBottom() * BOX_TOP;
        BOTTOM = getBottom() * BOX_BOTTOM;

        LEFT_OVAL = getRight() * OVAL_LEFT;
        RIGHT_OVAL = getRight() * OVAL_RIGHT;
        TOP_OVAL = getBottom() * OVAL_TOP;
        BOTTOM_OVAL = getBottom() * OVAL_BOTTOM;
    }

    private void setOval(PathEffect pathEffect, int color) {
        dottedOval = new Paint();
        dottedOval.setColor(color);
        dottedOval.setStrokeWidth(12.f);
        dottedOval.setStyle(Paint.Style.STROKE);
        dottedOval.setPathEffect(pathEffect);
    }

    /**
     * Swaps in a solid green outline paint and asks for a redraw.
     */
    public void validated() {
        setOval(new PathEffect(), Color.GREEN);
        invalidate();
    }

    /**
     * Reads the current outline paint: white before validated, green after it.
     */
    public int getColor() {
        return dottedOval.getColor();
    }
}
