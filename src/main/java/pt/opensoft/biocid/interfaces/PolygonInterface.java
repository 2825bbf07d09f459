/*
 * Takes card front and back image files and reports side and size.
 */
package pt.opensoft.biocid.interfaces;

import android.view.View;

import java.io.File;

public interface PolygonInterface {
    boolean isFront();

    void setCardFront(File front, View progress);

    void setCardBack(File back, View progress);

    int getHeight();

    int getWidth();
}
