/*
 * Collects a handwritten signature and hands it, with the rest of the captured data, to the
 * confirmation screen. onCreate reads the step flags, the record id and, when needed, the photo
 * and fingerprints, then shows a SignaturePadFragment in landscape. The fragment reaches this
 * activity through SignatureInterface: it may first call setSkippedSignature, then calls
 * goToConfirmationActivity. That call stores the photo and signature through TransferData, puts
 * the flags, fingerprints and id in extras, and starts ConfirmationActivity without finishing this
 * one.
 */
package pt.opensoft.biocid.collection.signature;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationActivity;
import pt.opensoft.biocid.interfaces.SignatureInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.TransferData;

public class SignatureActivity extends AppCompatActivity implements SignatureInterface {

    private FrameLayout layout;
    private byte[] userPhoto;
    private byte[] leftFinger, rightFinger;
    private long databaseId;

    private boolean isEmployee;
    private boolean needsPhoto, needsFinger, needsSignature;
    private boolean skippedFinger, skippedSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        // Each flag defaults to false when the caller leaves it out.
        needsPhoto = getIntent().getBooleanExtra("NEEDS_PHOTO", false);
        needsFinger = getIntent().getBooleanExtra("NEEDS_FINGER", false);
        needsSignature = getIntent().getBooleanExtra("NEEDS_SIGNATURE", false);
        skippedFinger = getIntent().getBooleanExtra("SKIPPED_FINGER", false);
        isEmployee = getIntent().getBooleanExtra("Employee", false);
        // A missing id becomes 0.
        databaseId = getIntent().getLongExtra("id", 0);
        layout = findViewById(R.id.overlay_signature);
        layout.getBackground().setAlpha(Constants.LAYOUT_ALPHA);

        // Without needsPhoto, or after a read failure, userPhoto stays null and is handed to
        // TransferData as it is.
        if (needsPhoto) {
            try {
                userPhoto = TransferData.get(this, "USER_PHOTO_VIDEO");
            } catch (IOException e) {
                Log.e(SignatureActivity.class.getSimpleName(), "Error getting user photo", e);
            }
        }

        // When fingerprints aren't needed the arrays stay null and go into the confirmation extras
        // as null.
        if (needsFinger) {
            leftFinger = getIntent().getByteArrayExtra("LEFT_FINGER");
            rightFinger = getIntent().getByteArrayExtra("RIGHT_FINGER");
        }

        startOnboarding();
    }

    /**
     * Shows the pad directly: the overlay is hidden and landscape is forced before the pad goes
     * into the container.
     */
    private void startOnboarding() {

        SignaturePadFragment signaturePadFragment = new SignaturePadFragment();
        layout.setVisibility(View.INVISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Replacing drops the pad that a recreation (the turn to landscape) restores.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.signature_container, signaturePadFragment)
                .commitAllowingStateLoss();
    }

    /**
     * A null signature, sent by the fragment when an employee skips, becomes an empty byte array;
     * otherwise the bitmap is stored as a JPEG at quality 100.
     */
    @Override
    public void goToConfirmationActivity(Bitmap signature) {

        Intent confirmationIntent;
        byte[] signatureBytes = new byte[0];

        if (signature != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            signature.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            signatureBytes = stream.toByteArray();
        }

        confirmationIntent = new Intent(this, ConfirmationActivity.class);
        // A storage failure is only logged; ConfirmationActivity still starts.
        try {
            TransferData.transfer(this, "USER_PHOTO_VIDEO", userPhoto);
            TransferData.transfer(this, "SIGNATURE_IMAGE", signatureBytes);
        } catch (IOException e) {
            Log.e(SignatureActivity.class.getSimpleName(), "Error transfering user data", e);
        }

        confirmationIntent.putExtra("LEFT_FINGER", leftFinger);
        confirmationIntent.putExtra("RIGHT_FINGER", rightFinger);
        confirmationIntent.putExtra("NEEDS_PHOTO", needsPhoto);
        confirmationIntent.putExtra("NEEDS_FINGER", needsFinger);
        confirmationIntent.putExtra("NEEDS_SIGNATURE", needsSignature);
        confirmationIntent.putExtra("SKIPPED_FINGER", skippedFinger);
        // True only if the fragment called setSkippedSignature before this method.
        confirmationIntent.putExtra("SKIPPED_SIGNATURE", skippedSignature);
        confirmationIntent.putExtra("id", databaseId);
        startActivity(confirmationIntent);
    }

    @Override
    public void setSkippedSignature() {
        skippedSignature = true;
    }

    @Override
    public boolean isEmployee() {
        return isEmployee;
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Show the signature pad again after a successful return for request code 100
        if(requestCode == 100 && resultCode == RESULT_OK) {
            SignaturePadFragment signaturePadFragment = new SignaturePadFragment();
            layout.setVisibility(View.INVISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Uses add rather than replace, so the new pad goes on top of whatever the container
            // already holds.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.signature_container, signaturePadFragment)
                    .commit();
        }
    }
}
