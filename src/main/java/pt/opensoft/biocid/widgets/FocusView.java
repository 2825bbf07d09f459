/*
 * Draws a face-positioning guide: the view is dimmed except for an oval opening, and a stroked
 * oval outline shows the focus state. Both shapes are recomputed on every onDraw from the view's
 * right and bottom edges, scaled by fractions in Constants. The FocusInterface callbacks replace
 * the outline paint with dashed white, solid blue or solid red and then call invalidate, so they
 * belong on the UI thread.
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

import pt.opensoft.biocid.interfaces.FocusInterface;
import pt.opensoft.biocid.utils.Constants;

public class FocusView extends View implements FocusInterface {

    private Paint mSemiBlackPaint;
    private Paint dottedOval;
    private Paint mTransparentPaint;
    private Path mPath;

    /**
     * Bounds of the opening in pixels, rewritten by initBoxValues at the start of each onDraw.
     */
    private float LEFT;
    private float RIGHT;
    private float TOP;
    private float BOTTOM;

    /**
     * Bounds of the stroked outline, kept apart from the opening so the two can differ.
     */
    private float LEFT_OVAL;
    private float RIGHT_OVAL;
    private float TOP_OVAL;
    private float BOTTOM_OVAL;

    public FocusView(Context context) {
        super(context);
        mPath = new Path();
        initPaints();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        initPaints();
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPath = new Path();
        initPaints();
    }

    /**
     * Starts in the same dashed white state that faceIsNotInFocus restores: 30-pixel dashes with
     * 60-pixel gaps.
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
    public void faceIsInFocus() {
        // A bare PathEffect gives a solid stroke. The new paint is kept, so later onDraw passes
        // keep this colour; invalidate asks for the next one.
        setOval(new PathEffect(), Color.BLUE);
        invalidate();
    }

    /**
     * Solid red outline, kept until another callback replaces the paint.
     */
    @Override
    public void wrongFocus() {
        setOval(new PathEffect(), Color.RED);
        invalidate();
    }

    @Override
    public void faceIsNotInFocus() {
        setOval(new DashPathEffect(new float[]{30.f, 60.f}, 0.f), Color.WHITE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initBoxValues();

        // The path is reused across draws and addOval appends, so it must be cleared first.
        mPath.reset();

        mPath.addOval(LEFT, TOP, RIGHT, BOTTOM, Path.Direction.CW);

        // The inverse fill makes the path cover everything outside the oval, which is the region
        // the clip below keeps.
        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        canvas.drawOval(LEFT_OVAL, TOP_OVAL, RIGHT_OVAL, BOTTOM_OVAL, dottedOval);
        canvas.drawOval(LEFT, TOP, RIGHT, BOTTOM, mTransparentPaint);
        canvas.drawPath(mPath, mSemiBlackPaint);

        // The clip must come before drawColor, or the overlay would also cover the opening. The
        // outline drawn earlier is not clipped.
        canvas.clipPath(mPath);

        int backgroundColor = Color.parseColor("#A6000000");

        canvas.drawColor(backgroundColor);
    }

    /**
     * getRight and getBottom are edges in parent coordinates, so they equal width and height only
     * when the view sits at the parent's left and top.
     */
    private void initBoxValues() {
        LEFT = getRight() * Constants.BOX_LEFT;
        RIGHT = getRight() * Constants.BOX_RIGHT;
        TOP = getBottom() * Constants.BOX_TOP;
        BOTTOM = getBottom() * Constants.BOX_BOTTOM;

        LEFT_OVAL = getRight() * Constants.OVAL_LEFT;
        RIGHT_OVAL = getRight() * Constants.OVAL_RIGHT;
        TOP_OVAL = getBottom() * Constants.OVAL_TOP;
        BOTTOM_OVAL = getBottom() * Constants.OVAL_BOTTOM;
    }

    private void setOval(PathEffect pathEffect, int color) {
        dottedOval = new Paint();
        dottedOval.setColor(color);
        dottedOval.setStrokeWidth(12.f);
        dottedOval.setStyle(Paint.Style.STROKE);
        dottedOval.setPathEffect(pathEffect);
    }
}
