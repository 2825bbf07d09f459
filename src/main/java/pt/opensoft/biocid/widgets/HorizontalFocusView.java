/*
 * Draws the landscape face guide. Everything but an oval opening is dimmed, and an oval outline
 * reflects the focus state reported through FocusInterface. The opening and the outline come from
 * the *_HORIZONTAL fractions in Constants, multiplied by the view's right and bottom edges on each
 * draw. Each callback builds a new outline paint and calls invalidate, so the change shows on the
 * next frame.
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

public class HorizontalFocusView extends View implements FocusInterface {

    private Paint mSemiBlackPaint;
    private Paint dottedOval;
    private Paint mTransparentPaint;
    private Path mPath;

    /**
     * Opening bounds in pixels, rewritten by initBoxValues at the start of every onDraw.
     */
    private float LEFT;
    private float RIGHT;
    private float TOP;
    private float BOTTOM;

    /**
     * Outline bounds, taken from their own fractions so the stroke can sit apart from the
     * opening's edge.
     */
    private float LEFT_OVAL;
    private float RIGHT_OVAL;
    private float TOP_OVAL;
    private float BOTTOM_OVAL;

    public HorizontalFocusView(Context context) {
        super(context);
        mPath = new Path();
        initPaints();
    }

    public HorizontalFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        initPaints();
    }

    public HorizontalFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPath = new Path();
        initPaints();
    }

    /**
     * Initial outline is dashed white, 30-pixel dashes and 60-pixel gaps, the same state
     * faceIsNotInFocus returns to.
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
        // A bare PathEffect gives a solid stroke. The paint is kept, so later onDraw passes redraw
        // in this colour; invalidate asks for the next one.
        setOval(new PathEffect(), Color.BLUE);
        invalidate();
    }

    @Override
    public void wrongFocus() {
        // Solid red outline that stays until another callback swaps the paint.
        setOval(new PathEffect(), Color.RED);
        invalidate();
    }

    @Override
    public void faceIsNotInFocus() {
        // Restores the initial dashed white outline.
        setOval(new DashPathEffect(new float[]{30.f, 60.f}, 0.f), Color.WHITE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initBoxValues();

        // addOval appends to the reused path, so the previous draw's oval must be cleared first.
        mPath.reset();

        mPath.addOval(LEFT, TOP, RIGHT, BOTTOM, Path.Direction.CW);

        // The inverse fill turns the path into everything outside the oval, and the clip below
        // relies on that.
        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        canvas.drawOval(LEFT_OVAL, TOP_OVAL, RIGHT_OVAL, BOTTOM_OVAL, dottedOval);
        canvas.drawOval(LEFT, TOP, RIGHT, BOTTOM, mTransparentPaint);
        canvas.drawPath(mPath, mSemiBlackPaint);

        // The clip has to precede drawColor, otherwise the opening would be dimmed as well. The
        // outline drawn before it is left untouched.
        canvas.clipPath(mPath);

        int backgroundColor = Color.parseColor("#A6000000");

        canvas.drawColor(backgroundColor);
    }

    /**
     * These are parent-relative edges, not sizes, so the result matches width and height only when
     * the view's left and top are 0.
     */
    private void initBoxValues() {
        LEFT = getRight() * Constants.BOX_LEFT_HORIZONTAL;
        RIGHT = getRight() * Constants.BOX_RIGHT_HORIZONTAL;
        TOP = getBottom() * Constants.BOX_TOP_HORIZONTAL;
        BOTTOM = getBottom() * Constants.BOX_BOTTOM_HORIZONTAL;

        LEFT_OVAL = getRight() * Constants.OVAL_LEFT_HORIZONTAL;
        RIGHT_OVAL = getRight() * Constants.OVAL_RIGHT_HORIZONTAL;
        TOP_OVAL = getBottom() * Constants.OVAL_TOP_HORIZONTAL;
        BOTTOM_OVAL = getBottom() * Constants.OVAL_BOTTOM_HORIZONTAL;
    }

    private void setOval(PathEffect pathEffect, int color) {
        dottedOval = new Paint();
        dottedOval.setColor(color);
        dottedOval.setStrokeWidth(12.f);
        dottedOval.setStyle(Paint.Style.STROKE);
        dottedOval.setPathEffect(pathEffect);
    }
}
