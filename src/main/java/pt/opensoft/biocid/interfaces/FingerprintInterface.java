/*
 * Contract between fingerprint-capture code and its host: finger images go in as byte arrays and
 * come back as Bitmaps, and the host switches fragments by tag, shows sensor messages with a
 * visibility, records skipped or employee state, and starts onboarding or finishes.
 */
package pt.opensoft.biocid.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import androidx.fragment.app.Fragment;

public interface FingerprintInterface {

    String LEFT_FINGER_TAG = "LEFT_FINGER";
    String RIGHT_FINGER_TAG = "RIGHT_FINGER";
    String SAVE_LEFT_TAG = "SAVE_LEFT";
    String SAVE_RIGHT_TAG = "SAVE_RIGHT";

    void pressBack();

    void setIsEmployee();

    void setLeftFingerImage(byte[] data);

    void setRightFingerImage(byte[] data);

    void setFingerImage(byte[] data);

    void setSkippedFinger();

    Bitmap getLeftImage();

    Bitmap getRightImage();

    Bitmap getImageBitmap();

    Context getContext();

    void printSensorMessage(final int visibility, final Message msg);

    void changeToFragment(final Fragment fragment, final String tag);

    void startOnboarding();

    void finishActivity();

    int ONBOARDING_ID = 1;
}
