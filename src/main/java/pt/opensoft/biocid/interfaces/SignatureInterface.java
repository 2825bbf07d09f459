/*
 * Hands a signature Bitmap to confirmation, records a skipped signature, exposes context and
 * employee flag.
 */
package pt.opensoft.biocid.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

public interface SignatureInterface {

	void goToConfirmationActivity(final Bitmap bitmap);

	void setSkippedSignature();

	Context getContext();

	boolean isEmployee();

}
