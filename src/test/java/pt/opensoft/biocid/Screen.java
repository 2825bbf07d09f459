/*
 * Builds a plain-text dump of what an activity shows, for tests to search. It walks the window's
 * view tree depth-first from the decor view. Each visible TextView adds its text, or its hint in
 * brackets when the text is empty.
 */
package pt.opensoft.biocid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a person sees on a screen: the texts and hints of the visible views, one a line. */
public final class Screen {

    private Screen() {
    }

    public static String of(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE returns before its children are visited, so nothing inside a
        // hidden container is listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            CharSequence hint = textView.getHint();
            // Text wins over hint. A TextView whose text and hint are both empty adds no line.
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
