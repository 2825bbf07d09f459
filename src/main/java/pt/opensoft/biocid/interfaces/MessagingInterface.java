/*
 * Validates a token string together with a given View.
 */
package pt.opensoft.biocid.interfaces;

import android.view.View;

public interface MessagingInterface {
	void validateToken(String token, View view);
}
