/*
 * A plain View subclass whose three standard constructors forward unchanged to View; it adds no
 * drawing, state or behaviour of its own.
 */
package pt.opensoft.biocid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SignatureRectangle extends View {

    public SignatureRectangle(Context context) {
        super(context);
    }

    public SignatureRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignatureRectangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
