/*
 * Contract between photo-capture code and its host: the host exposes size, orientation flags, a
 * SensorManager and the current Bitmap, switches fragments by tag, and moves on to the signature
 * or validation step, the latter with document bytes.
 */
package pt.opensoft.biocid.interfaces;

import android.graphics.Bitmap;
import android.hardware.SensorManager;

import androidx.fragment.app.Fragment;

public interface PhotoInterface {

    String TAKE_PHOTO_TAG = "TAKE_PHOTO";
    String SAVE_PHOTO_TAG = "SAVE_PHOTO";

    int getWidth();

    int getHeight();

    Bitmap getImageBitmap();

    boolean getIsBack();

    void setIsBack(boolean value);

    void setIsHorizontal(boolean value);

    boolean getIsHorizontal();

    SensorManager getManager();

    void setImageBitmap(final Bitmap image);

    void changeToFragment(final Fragment fragment, final String tag);

    void goToSignatureActivity();

    void goToValidationActivity(final byte[] document);

    void startOnboarding();
}
