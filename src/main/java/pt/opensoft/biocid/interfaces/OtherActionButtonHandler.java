/*
 * Serializable click handler with a single onButtonClicked callback.
 */
package pt.opensoft.biocid.interfaces;

import java.io.Serializable;

public interface OtherActionButtonHandler extends Serializable {
	void onButtonClicked();
}
