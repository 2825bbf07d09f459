/*
 * Reports face focus state and controls the view's visibility and layout.
 */
package pt.opensoft.biocid.interfaces;

public interface FocusInterface {
    void setVisibility(int visibility);

    void faceIsInFocus();

    void faceIsNotInFocus();

    void forceLayout();

    void wrongFocus();
}
