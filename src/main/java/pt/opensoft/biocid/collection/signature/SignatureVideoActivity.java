/*
 * Captures a signature during a video call and returns it to the caller as a result. onCreate
 * registers this activity with the SignalingHandler singleton as its biometric handler and adds a
 * SignaturePadFragment. When the fragment saves, the signature is stored as a JPEG under
 * "SIGNATURE_IMAGE" and the activity ends with RESULT_OK; endActivity, which the handler can also
 * call, ends it with RESULT_CANCELED.
 */
package pt.opensoft.biocid.collection.signature;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.SignatureInterface;
import pt.opensoft.biocid.utils.TransferData;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;

public class SignatureVideoActivity extends AppCompatActivity implements SignatureInterface, SignalingHandler.BiometricInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_video);
        // Registration comes first so the signaling side can end this screen through endActivity.
        SignalingHandler.getInstance().initializeBiometricHandler(this);

        SignaturePadFragment signaturePadFragment = new SignaturePadFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.signature_video_container, signaturePadFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void goToConfirmationActivity(Bitmap signature) {

        Intent resultIntent;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // isEmployee returns false, so the fragment never takes its skip branch and always passes
        // a bitmap here.
        signature.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] signatureBytes = stream.toByteArray();

        // The intent carries no data; the caller reads the signature from TransferData.
        resultIntent = new Intent();

        try {
            TransferData.transfer(this, "SIGNATURE_IMAGE", signatureBytes);
        } catch (IOException e) {
            Log.e(SignatureVideoActivity.class.getSimpleName(), "Error transfering user data", e);
            // The caller reads the signature from TransferData, so one not stored ends as
            // cancelled.
            endActivity();
            return;
        }

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void setSkippedSignature() {

    }

    @Override
    public boolean isEmployee() {
        return false;
    }

    @Override
    public Context getContext() {
        return null;
    }

    /**
     * Ends with RESULT_CANCELED, either when the signaling handler calls it or when storing the
     * signature fails.
     */
    @Override
    public void endActivity() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
