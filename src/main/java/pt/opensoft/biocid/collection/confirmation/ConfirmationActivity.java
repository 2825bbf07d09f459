package pt.opensoft.biocid.collection.confirmation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.collection.confirmation.options.FingerprintOptionsFragment;
import pt.opensoft.biocid.collection.confirmation.options.PictureOptionsFragment;
import pt.opensoft.biocid.collection.confirmation.options.SignatureOptionsFragment;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.collection.photo.PhotoActivity;
import pt.opensoft.biocid.collection.signature.SignatureActivity;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.TransferData;

/**
 * Class that represents the confirmation screen in the UI.
 */
public class ConfirmationActivity extends AppCompatActivity {


    /**
     * Filled from intent extras in onCreate and passed on unchanged to the dialog and to every
     * retake screen.
     */
    private byte[] leftFinger;
    private byte[] rightFinger;
    private byte[] userPhoto;
    private byte[] signaturePhoto;
    private boolean needsSignature;
    private boolean needsFinger;
    private boolean needsPhoto;
    /**
     * Set once the dialog returns. From then on the back button and the send button both lead to
     * the main menu.
     */
    private boolean dataSent;
    private boolean skippedFinger;
    private boolean skippedSignature;
    private Button sendButton;
    private TextView sendText;
    private FrameLayout overlay;

    private long databaseId;

    /**
     * Method that creates the confirmation screen.
     * <p>
     * This method is called when the activity is created. It initializes the UI,
     * assigns the received data to the class fields and sets up the necessary
     * listeners and callbacks for the user interface elements. It also changes
     * the options based on the information received from the intent.
     *
     * @param savedInstanceState Bundle object containing the activity's saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        FrameLayout photoOptions = findViewById(R.id.photo_options);
        FrameLayout fingerOptions = findViewById(R.id.finger_options);
        FrameLayout signatureOptions = findViewById(R.id.signature_options);
        FrameLayout divider1 = findViewById(R.id.divider1);
        FrameLayout divider2 = findViewById(R.id.divider2);
        sendButton = findViewById(R.id.send_button);
        sendText = findViewById(R.id.send_text);
        overlay = findViewById(R.id.confirmation_overlay);

        // Photo and signature are read through TransferData under the same keys that getIntent and
        // onActivityResult write. If reading fails, the fields stay null and the option fragments
        // receive a null image.
        try {
            userPhoto = TransferData.get(this, "USER_PHOTO_VIDEO");
            signaturePhoto = TransferData.get(this, "SIGNATURE_IMAGE");
        } catch (IOException e) {
            Log.e(ConfirmationActivity.class.getSimpleName(), "Error getting user data", e);
        }

        leftFinger = getIntent().getByteArrayExtra("LEFT_FINGER");
        rightFinger = getIntent().getByteArrayExtra("RIGHT_FINGER");
        needsPhoto = getIntent().getBooleanExtra("NEEDS_PHOTO", false);
        needsFinger = getIntent().getBooleanExtra("NEEDS_FINGER", false);
        needsSignature = getIntent().getBooleanExtra("NEEDS_SIGNATURE", false);
        skippedFinger = getIntent().getBooleanExtra("SKIPPED_FINGER", false);
        skippedSignature = getIntent().getBooleanExtra("SKIPPED_SIGNATURE", false);

        // Defaults to 0 when the extra is absent. The value is forwarded as-is to the dialog and
        // to retake screens.
        databaseId = getIntent().getLongExtra("id", 0);

        if (needsPhoto) {
            photoOptions.setVisibility(View.VISIBLE);
            changeOptions(new PictureOptionsFragment(), R.id.photo_options, true, userPhoto);

            // The first divider appears only when another section follows the photo. A section
            // that is not needed, or was skipped, counts as absent.
            if ((needsFinger && !skippedFinger) || (needsSignature && !skippedSignature)) {
                divider1.setVisibility(View.VISIBLE);
                changeOptions(new DividerFragment(), R.id.divider1, false, null);
            }
        }

        if (needsFinger && !skippedFinger) {
            fingerOptions.setVisibility(View.VISIBLE);
            changeFingerOptions(new FingerprintOptionsFragment(), true, leftFinger, rightFinger);
            if (needsSignature && !skippedSignature) {
                divider2.setVisibility(View.VISIBLE);
                changeOptions(new DividerFragment(), R.id.divider2, false, null);
            }
        } else {
            // With no fingerprint section, divider1's bottom is anchored to the signature area so
            // it sits between photo and signature. This runs even when divider1 stays hidden.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) divider1.getLayoutParams();
            params.bottomToTop = signatureOptions.getId();
            divider1.requestLayout();
        }

        if (needsSignature && !skippedSignature) {
            signatureOptions.setVisibility(View.VISIBLE);
            changeOptions(new SignatureOptionsFragment(), R.id.signature_options, true, signaturePhoto);
        }

        sendButton.setOnClickListener(v -> askForPin());
    }

    /**
     * Changes the options fragment.
     *
     * @param fragment    The fragment to be shown in the options area.
     * @param id          The ID of the options area.
     * @param showButton  Whether or not to show the button to change the options.
     * @param imageArray  The image to be displayed in the options area, in byte[] form.
     */
    public void changeOptions(Fragment fragment, int id, boolean showButton, byte[] imageArray) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_SHOW_BUTTON", showButton);
        bundle.putByteArray("EXTRA_IMAGE_ARRAY", imageArray);
        fragment.setArguments(bundle);
        // replace drops any fragment already in that container, so calling this again swaps the
        // section instead of stacking it. commitAllowingStateLoss avoids the IllegalStateException
        // that commit throws after onSaveInstanceState, for example when called from
        // onActivityResult.
        getSupportFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();
    }

    /**
     * Changes the options fragment for fingerprints.
     *
     * @param fragment    The fragment to be shown in the options area.
     * @param showButton  Whether or not to show the button to change the options.
     * @param leftFinger  The image of the left finger, in byte[] form.
     * @param rightFinger The image of the right finger, in byte[] form.
     */
    public void changeFingerOptions(Fragment fragment, boolean showButton, byte[] leftFinger, byte[] rightFinger) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_SHOW_BUTTON", showButton);
        bundle.putByteArray("LEFT_FINGER", leftFinger);
        bundle.putByteArray("RIGHT_FINGER", rightFinger);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.finger_options, fragment).commitAllowingStateLoss();
    }

    /**
     * Starts the {@link PinActivity} to prompt the user for their PIN.
     * <p>
     * The request code 100 identifies its result in the {@link #onActivityResult} method.
     */
    private void askForPin() {
        Intent pinIntent = new Intent(this, PinActivity.class);
        pinIntent.putExtra("skipped_auth", false);
        // Request code 100 must match the check in onActivityResult.
        startActivityForResult(pinIntent, Constants.PIN_ACTIVITY_CODE);
    }

    /**
     * Handles the back button press event.
     * If data has been sent, it starts the {@link MainMenuActivity} and finishes the current activity.
     * Otherwise, it calls the super class implementation of this method.
     */
    @Override
    public void onBackPressed() {
        // After sending, back goes to the main menu instead of the previous screen.
        if (dataSent) {
            Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
            startActivity(mainMenuIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Method called when the activity receives a result from another activity that was started
     * with startActivityForResult().
     *
     * @param requestCode the request code passed in startActivityForResult()
     * @param resultCode  the result code returned by the child activity
     * @param data        an Intent, which can return result data to the caller (various data can be attached to the intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful PIN entry starts the upload. A cancelled PIN leaves the screen
        // unchanged.
        if (requestCode == Constants.PIN_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            overlay.setVisibility(View.VISIBLE);
            // Drawable alpha ranges from 0 to 255, so 150 is about 59% opaque.
            overlay.getBackground().setAlpha(Constants.LAYOUT_ALPHA);
            Intent confirmationIntent = new Intent(this, ConfirmationDialog.class);
            confirmationIntent.putExtra("Confirmation_Message", "Send Data");
            // ConfirmationDialog reads photo and signature through TransferData, so they are
            // written back before it starts.
            try {
                TransferData.transfer(this, "USER_PHOTO_VIDEO", userPhoto);
                TransferData.transfer(this, "SIGNATURE_IMAGE", signaturePhoto);
            } catch (IOException e) {
                Log.e(ConfirmationActivity.class.getSimpleName(), "Error transfering user data", e);
            }
            confirmationIntent.putExtra("LEFT_FINGER", leftFinger);
            confirmationIntent.putExtra("RIGHT_FINGER", rightFinger);
            confirmationIntent.putExtra("SKIPPED_FINGER", skippedFinger);
            confirmationIntent.putExtra("SKIPPED_SIGNATURE", skippedSignature);
            confirmationIntent.putExtra("id", databaseId);
            startActivityForResult(confirmationIntent, Constants.SEND_DATA_ACTIVITY_CODE);

        } else if (requestCode == Constants.SEND_DATA_ACTIVITY_CODE) {
            overlay.setVisibility(View.INVISIBLE);
            // A failed upload comes back cancelled: the screen stays as it was, to send again.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            sendButton.setText(R.string.go_back);
            sendButton.setOnClickListener(v -> goToMainMenu());
            sendText.setText(getResources().getString(R.string.sent_data));
            dataSent = true;
            // The three sections are rebuilt with showButton false, so no retake button is offered
            // after sending.
            changeOptions(new PictureOptionsFragment(), R.id.photo_options, false, userPhoto);
            changeFingerOptions(new FingerprintOptionsFragment(), false, leftFinger, rightFinger);
            changeOptions(new SignatureOptionsFragment(), R.id.signature_options, false, signaturePhoto);
        }
    }

    /**
     * Starts the main menu screen and finishes the current activity.
     */
    private void goToMainMenu() {
        Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
        startActivity(mainMenuIntent);
        finish();
    }

    /**
     * This method starts the {@link PhotoActivity} activity,
     * allowing the user to take a new photo.
     */
    public void retakePhoto() {
        Intent retakePhotoIntent = getIntent(PhotoActivity.class);
        startActivity(retakePhotoIntent);
    }


    /**
     * Starts the {@link FingerprintActivity} for the user to retake their fingerprints.
     *
     * @param finger the request code passed on to the fingerprint activity
     */
    public void retakeFingerprints(int finger) {
        Intent retakeFingerIntent = getIntent(FingerprintActivity.class);
        // finger is forwarded as REQUEST_CODE. Its meaning is decided by FingerprintActivity.
        retakeFingerIntent.putExtra("REQUEST_CODE", finger);
        retakeFingerIntent.putExtra("RETAKE_FINGERPRINT", true);
        startActivity(retakeFingerIntent);
    }

    /**
     * This method starts a new instance of the {@link SignatureActivity}.
     */
    public void retakeSignature() {
        Intent retakeSignatureIntent = getIntent(SignatureActivity.class);
        startActivity(retakeSignatureIntent);
    }

    /**
     * Gets the intent to be used for starting a new activity.
     * Creates a new intent with the appropriate information to be passed
     * to the next activity.
     *
     * @param activity The activity class to be started.
     * @return The created intent.
     */
    private Intent getIntent(Class<?> activity) {
        // Carries the full capture state plus confirmationActivity=true, so data already captured
        // travels with the retake screen. Photo and signature go through TransferData rather than
        // the intent.
        Intent intent = new Intent(this, activity);
        intent.putExtra("NEEDS_PHOTO", needsPhoto);
        intent.putExtra("NEEDS_FINGER", needsFinger);
        intent.putExtra("NEEDS_SIGNATURE", needsSignature);
        try {
            TransferData.transfer(this, "USER_PHOTO_VIDEO", userPhoto);
            TransferData.transfer(this, "SIGNATURE_IMAGE", signaturePhoto);
        } catch (IOException e) {
            Log.e(ConfirmationActivity.class.getSimpleName(), "Error transfering user data", e);
        }
        intent.putExtra("LEFT_FINGER", leftFinger);
        intent.putExtra("RIGHT_FINGER", rightFinger);
        intent.putExtra("RIGHT_FINGER", rightFinger);
        intent.putExtra("id", databaseId);
        intent.putExtra("SKIPPED_FINGER", skippedFinger);
        intent.putExtra("SKIPPED_SIGNATURE", skippedSignature);
        intent.putExtra("confirmationActivity", true);
        return intent;
    }

    /**
     * Called to save the activity state.
     * The provided {@link Bundle} is cleared, so no state is kept.
     *
     * @param outState Bundle object in which the state would be placed
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after the super call discards the view and fragment state it saved. On
        // recreation, the sections are then rebuilt only by onCreate from the intent.
        outState.clear();
    }
}
