/*
 * Runs fingerprint capture by swapping fragments in R.id.fingerprint_container, each screen known
 * by its tag: LEFT_FINGER, SAVE_LEFT, RIGHT_FINGER or SAVE_RIGHT. The fragments call back through
 * FingerprintInterface: they store captured bytes with the set methods, read bitmaps with the get
 * methods, and call finishActivity when a step ends. Extras read in onCreate choose the path. The
 * full process captures left then right and moves on to SignatureActivity or ConfirmationActivity;
 * a single capture or retake starts at the requested finger. The need and skip flags, database id,
 * fingers and user photo are carried forward to whichever activity comes next.
 */
package pt.opensoft.biocid.collection.fingerprint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.logging.Logger;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationActivity;
import pt.opensoft.biocid.collection.signature.SignatureActivity;
import pt.opensoft.biocid.interfaces.FingerprintInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.TransferData;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;

public class FingerprintActivity extends AppCompatActivity implements FingerprintInterface, SignalingHandler.BiometricInterface {

    /**
     * Bytes stored by setFingerImage. Outside the process and retake flows, finishActivity returns
     * them to the caller as EXTRA_IMAGE_BITMAP.
     */
    private byte[] image;
    /**
     * Left and right captures made in this activity, set by the fragments and forwarded by
     * getIntent(Class).
     */
    private byte[] leftFinger;
    private byte[] rightFinger;
    /**
     * Fingers handed in by the launcher. On a retake, they are sent back to ConfirmationActivity
     * so the finger that was not recaptured is kept.
     */
    private byte[] leftFingerBack;
    private byte[] rightFingerBack;
    /**
     * True in the full process or in a retake. It makes finishActivity advance to another screen
     * instead of returning a result, and it lets back leave the activity.
     */
    private boolean isProcess;
    private boolean isEmployee = false;
    private boolean needsPhoto;
    private boolean needsFinger;
    private boolean needsSignature;
    private boolean skippedFinger;
    private boolean skippedSignature;
    /**
     * True when launched from ConfirmationActivity. finishActivity then returns there rather than
     * continuing to the next capture step.
     */
    private boolean confirmationActivity;
    private long databaseId;
    private byte[] userPhoto;
    private byte[] signaturePhoto;
    private Logger logger = Logger.getLogger(FingerprintActivity.class.getName());

    /**
     * Last sensor status seen. It starts at 0, so a first report of status 0 is not logged.
     */
    private int currStatus;
    private FrameLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);

        // A failed read is only logged. A field whose read did not complete stays null and is
        // later passed on as null.
        try {
            userPhoto = TransferData.get(this, "USER_PHOTO_VIDEO");
            signaturePhoto = TransferData.get(this, "SIGNATURE_IMAGE");
        } catch (IOException e) {
            Log.e(FingerprintActivity.class.getSimpleName(), "Error getting user photo", e);
        }

        // Defaults to -1 when absent, which matches neither finger code and falls to the logging
        // branch.
        int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
        isProcess = getIntent().getBooleanExtra("FINGER_PROCESS", false);
        needsPhoto = getIntent().getBooleanExtra("NEEDS_PHOTO", false);
        needsFinger = getIntent().getBooleanExtra("NEEDS_FINGER", false);
        needsSignature = getIntent().getBooleanExtra("NEEDS_SIGNATURE", false);
        databaseId = getIntent().getLongExtra("id", 0);
        skippedFinger = getIntent().getBooleanExtra("SKIPPED_FINGER", false);
        skippedSignature = getIntent().getBooleanExtra("SKIPPED_SIGNATURE", false);
        confirmationActivity = getIntent().getBooleanExtra("confirmationActivity", false);
        leftFingerBack = getIntent().getByteArrayExtra("LEFT_FINGER");
        rightFingerBack = getIntent().getByteArrayExtra("RIGHT_FINGER");
        boolean retakeFingerprint = getIntent().getBooleanExtra("RETAKE_FINGERPRINT", false);

        // With FINGER_PROCESS, capture always starts at the left finger, whatever REQUEST_CODE
        // says.
        if (isProcess) {
            startOnboarding();
        } else {
            // Outside the full process, isProcess is reused to mean a retake. finishActivity and
            // back handling then follow the process branch only when RETAKE_FINGERPRINT was set.
            isProcess = retakeFingerprint;
            // 104: left finger request code
            if (requestCode == Constants.LEFT_FINGER_VIDEO) {
                // The biometric handler is registered with this activity only on the single-finger
                // paths; the full-process branch does not register it here.
                SignalingHandler.getInstance().initializeBiometricHandler(this);
                LeftFingerprintFragment firstFrag = new LeftFingerprintFragment();

                Bundle bundle = new Bundle();
                bundle.putBoolean("FINGER_PROCESS", isProcess);
                firstFrag.setArguments(bundle);
                changeToFragment(firstFrag, "LEFT_FINGER");

            // 105: right finger request code
            } else if (requestCode == Constants.RIGHT_FINGER_VIDEO) {
                SignalingHandler.getInstance().initializeBiometricHandler(this);
                RightFingerprintFragment firstFrag = new RightFingerprintFragment();

                Bundle bundle = new Bundle();
                bundle.putBoolean("FINGER_PROCESS", isProcess);
                firstFrag.setArguments(bundle);
                changeToFragment(firstFrag, "RIGHT_FINGER");

            } else {
                Log.d("Error", "Error changing fragments");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the first fragment in the manager's list is checked; changeToFragment replaces the
        // container's fragment on each step. An empty list makes get(0) throw.
        Fragment fragment = getSupportFragmentManager().getFragments().get(0);
        String tag = fragment.getTag();
        // Back steps through the capture screens: SAVE_LEFT goes to LEFT_FINGER, SAVE_RIGHT goes
        // to RIGHT_FINGER, and RIGHT_FINGER goes to SAVE_LEFT once a left finger was captured here
        // (a right-finger retake has none, so back leaves it).
        if (tag != null && tag.equals("SAVE_LEFT")) {
            LeftFingerprintFragment firstFrag = new LeftFingerprintFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("FINGER_PROCESS", isProcess);
            firstFrag.setArguments(bundle);
            changeToFragment(firstFrag, "LEFT_FINGER");
        } else if (tag != null && tag.equals("SAVE_RIGHT")) {
            RightFingerprintFragment firstFrag = new RightFingerprintFragment();

            Bundle bundle = new Bundle();
            // This branch always passes true, while the SAVE_LEFT branch passes the current
            // isProcess.
            bundle.putBoolean("FINGER_PROCESS", true);
            firstFrag.setArguments(bundle);
            changeToFragment(firstFrag, "RIGHT_FINGER");
        } else if (tag != null && tag.equals("RIGHT_FINGER") && leftFinger != null) {
            SaveLeftFingerFragment firstFrag = new SaveLeftFingerFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("FINGER_PROCESS", true);
            firstFrag.setArguments(bundle);
            changeToFragment(firstFrag, "SAVE_LEFT");
        } else if (isProcess) {
            super.onBackPressed();
        }
    }

    @Override
    public void pressBack() {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from ONBOARDING_ID, whatever the resultCode, capture starts at the left finger
        // in process mode.
        if (requestCode == ONBOARDING_ID) {
            LeftFingerprintFragment leftFragment = new LeftFingerprintFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("FINGER_PROCESS", true);
            leftFragment.setArguments(bundle);
            changeToFragment(leftFragment, "LEFT_FINGER");
        }
    }

    @Override
    public void startOnboarding() {
        LeftFingerprintFragment leftFingerprintFragment = new LeftFingerprintFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("FINGER_PROCESS", true);
        leftFingerprintFragment.setArguments(bundle);
        changeToFragment(leftFingerprintFragment, "LEFT_FINGER");
    }

    @Override
    public void changeToFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction;
        transaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the swap run even after the activity's state has been
        // saved, for example from a callback while paused. Such a change can be lost if the
        // activity is recreated.
        transaction.replace(R.id.fingerprint_container, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void setFingerImage(byte[] image) { this.image = image; }

    @Override
    public void setLeftFingerImage(byte[] image) {
        this.leftFinger = image;
    }

    @Override
    public void setRightFingerImage(byte[] image) {
        this.rightFinger = image;
    }

    @Override
    public void setSkippedFinger() { skippedFinger = true; }

    @Override
    public void setIsEmployee() {
        isEmployee = true;
    }

    @Override
    public Bitmap getImageBitmap() { return BitmapFactory.decodeByteArray(image, 0, image.length); }

    @Override
    public Bitmap getLeftImage() {
        // Needs setLeftFingerImage to have run first; a null leftFinger throws here.
        return BitmapFactory.decodeByteArray(leftFinger,0, leftFinger.length);
    }

    @Override
    public Bitmap getRightImage() {
        // Needs setRightFingerImage to have run first; a null rightFinger throws here.
        return BitmapFactory.decodeByteArray(rightFinger, 0, rightFinger.length);
    }

    @Override
    public Context getContext() { return this.getApplicationContext(); }

    @Override
    public void finishActivity() {
        // In the process or retake flow, the next screen is chosen from the current fragment tag.
        // Otherwise the captured image is returned to the caller.
        if (isProcess) {
            String fragmentTag = getCurrentTag();
            // The retake came from confirmation, so go back there with the stored fingers and
            // replace only the finger just captured.
            if (confirmationActivity) {
                Intent intent = getIntent(ConfirmationActivity.class);
                // Overwrites the false that getIntent(Class) put under SKIPPED_SIGNATURE with the
                // value received at launch.
                intent.putExtra("SKIPPED_SIGNATURE", skippedSignature);
                try {
                    // getIntent(Class) already wrote USER_PHOTO_VIDEO; only this path also writes
                    // SIGNATURE_IMAGE.
                    TransferData.transfer(this, "USER_PHOTO_VIDEO", userPhoto);
                    TransferData.transfer(this, "SIGNATURE_IMAGE", signaturePhoto);
                } catch (IOException e) {
                    Log.e(FingerprintActivity.class.getSimpleName(), "Error transfering user data", e);
                }
                // These replace the finger keys set by getIntent(Class), and the tag then picks
                // the finger to refresh. For example, a right-finger retake ends on SAVE_RIGHT, so
                // RIGHT_FINGER becomes rightFinger and LEFT_FINGER stays leftFingerBack. Any tag
                // other than SAVE_LEFT refreshes the right finger.
                intent.putExtra("LEFT_FINGER", leftFingerBack);
                intent.putExtra("RIGHT_FINGER", rightFingerBack);
                if (fragmentTag.equals("SAVE_LEFT")) {
                    intent.putExtra("LEFT_FINGER", leftFinger);
                } else {
                    intent.putExtra("RIGHT_FINGER", rightFinger);
                }
                startActivity(intent);
            } else {
                // A saved left finger that was not skipped continues to the right-finger screen in
                // this same activity.
                if (fragmentTag.equals("SAVE_LEFT") && !skippedFinger) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FINGER_PROCESS", true);
                    RightFingerprintFragment rightFragment = new RightFingerprintFragment();
                    rightFragment.setArguments(bundle);
                    changeToFragment(rightFragment, "RIGHT_FINGER");
                } else if ((fragmentTag.equals("SAVE_RIGHT") && needsSignature) || (skippedFinger && needsSignature)) {
                    startActivity(getIntent(SignatureActivity.class));
                } else {
                    startActivity(getIntent(ConfirmationActivity.class));
                }
            }
        } else {
            // Single capture: the result is RESULT_OK even when no image was set, in which case
            // the Intent carries no EXTRA_IMAGE_BITMAP.
            Intent intent = new Intent();
            if (image != null) {
                intent.putExtra("EXTRA_IMAGE_BITMAP", image);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Overloads Activity.getIntent(), which onCreate calls with no argument to read the launching
     * Intent. This version builds the hand-off Intent for every forward step. SKIPPED_SIGNATURE is
     * set to false here, so a caller must overwrite it to forward a skip. The user photo is
     * written through TransferData rather than put in the Intent, and a failed write is only
     * logged.
     */
    private Intent getIntent(Class<?> intentClass) {
        Intent intent = new Intent(this, intentClass);

        intent.putExtra("NEEDS_PHOTO", needsPhoto);
        intent.putExtra("NEEDS_FINGER", needsFinger);
        intent.putExtra("NEEDS_SIGNATURE", needsSignature);
        try {
            TransferData.transfer(this, "USER_PHOTO_VIDEO", userPhoto);
        } catch (IOException e) {
            Log.e(FingerprintActivity.class.getSimpleName(), "Error transfering user photo", e);
        }
        intent.putExtra("LEFT_FINGER", leftFinger);
        intent.putExtra("RIGHT_FINGER", rightFinger);
        intent.putExtra("id", databaseId);
        intent.putExtra("SKIPPED_FINGER", skippedFinger);
        intent.putExtra("SKIPPED_SIGNATURE", false);
        intent.putExtra("Employee", isEmployee);

        return intent;
    }

    private String getCurrentTag() {
        // Same first-fragment lookup as onBackPressed, so it throws if no fragment has been added
        // yet.
        return getSupportFragmentManager().getFragments().get(0).getTag();
    }

    @Override
    public void printSensorMessage(int status, Message message) {
        // A status is logged only when it differs from the previous call's, so repeated reports of
        // one state produce a single entry.
        if (currStatus != status) {
            switch (status) {
                case 7:
                    logger.info("Reader is off");
                    break;
                case 5:
                    logger.info("Reader powered on");
                    break;
                case 1:
                    logger.info("Setting up reader");
                    break;
                case 3:
                    logger.info("Finger detected");
                    break;
                case 6:
                    logger.info("Finger has been lifted off reader");
                    break;
                case 4:
                    logger.info("Receiving image");
                    break;
                case 2:
                    logger.info("Ready to scan finger");
                    break;
                case -1:
                    logger.info("Error");
                    logger.info(message.getData().getString("errorMessage"));
                    break;
                case 0:
                    logger.info("Fingerprint successfully captured");
                    break;
                // Unlisted statuses log their number and the message's errorMessage, which may be
                // null.
                default:
                    logger.info(String.valueOf(status));
                    logger.info(message.getData().getString("errorMessage"));
            }
        }
        // Updated on every call, repeats included, so the next comparison is always against the
        // most recent status.
        currStatus = status;
    }

    private void removeOverlay() {
        layout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void endActivity() {
        // Reports RESULT_CANCELED, with no data, to whoever started this activity for a result.
        setResult(RESULT_CANCELED);
        finish();
    }

}
