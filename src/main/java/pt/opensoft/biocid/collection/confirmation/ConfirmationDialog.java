package pt.opensoft.biocid.collection.confirmation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import cdflynn.android.library.checkview.CheckView;

import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.TransferData;
import pt.opensoft.biocid.videoconference.utilities.Utils;

/**
 * Dialog-sized screen that uploads the captured data and shows the outcome. It returns RESULT_OK
 * only through its OK button, and RESULT_CANCELED when the upload fails.
 */
public class ConfirmationDialog extends AppCompatActivity {


    private byte[] userPhoto;
    private byte[] signaturePhoto;
    private byte[] leftPhoto;
    private byte[] rightPhoto;
    private TextView dialogText;
    private ProgressBar progress;
    private Button okButton;
    private CheckView check;
    private boolean skippedFinger;
    private boolean skippedSignature;
    private static final String TAG = "ConfirmationDialog";
    private long databaseId;
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The window is 80% of screen width and 30% of height; a 1080x2400 display gives 864x720.
        getWindow().setLayout((int) (width * 0.8), (int) (height * .3));

        // Room rejects main-thread queries by default, so the lookup below runs on a background
        // thread.
        BiometricDatabase biometricDatabase = Room.databaseBuilder(getApplicationContext(),
                        BiometricDatabase.class, "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2)
                .build();

        setContentView(R.layout.activity_confirmation_dialog);

        dialogText = findViewById(R.id.confirmation_dialog_text);
        progress = findViewById(R.id.confirmation_dialog_progress);
        okButton = findViewById(R.id.confirmation_dialog_ok);
        check = findViewById(R.id.check);

        try {
            userPhoto = TransferData.get(this, "USER_PHOTO_VIDEO");
            signaturePhoto = TransferData.get(this, "SIGNATURE_IMAGE");
        } catch (IOException e) {
            Log.e(ConfirmationDialog.class.getSimpleName(), "Error getting user photo", e);
        }
        leftPhoto = getIntent().getByteArrayExtra("LEFT_FINGER");
        rightPhoto = getIntent().getByteArrayExtra("RIGHT_FINGER");
        skippedFinger = getIntent().getBooleanExtra("SKIPPED_FINGER", false);
        skippedSignature = getIntent().getBooleanExtra("SKIPPED_SIGNATURE", false);
        databaseId = getIntent().getLongExtra("id", 0);
        // userId must be loaded before sendImages builds the request, so both run in this order on
        // the same thread.
        new Thread(() -> {
            this.userId = biometricDatabase.userDao().getUserById(Constants.LOCAL_USER_ID).getUserId();
            sendImages();
        }).start();

        okButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_OK);
            finish();
        });
    }


    /**
     * Sends the user's photos to a remote server using a PUT request.
     * The method first converts the photos into base64 strings and then sets them as values
     * for the corresponding keys in a JSONObject. The JSONObject is then sent to the server
     * using the BiocidRestClient class's putWithResponse method.
     * The method also provides a callback to handle successful and error responses from the server.
     */
    private void sendImages() {
        String userB64 = getBase64(userPhoto);
        String leftB64 = getBase64(leftPhoto);
        String rightB64 = getBase64(rightPhoto);
        String signatureB64 = getBase64(signaturePhoto);
        // Missing images are sent as empty strings, so each image key is present even when that
        // capture was skipped.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", databaseId);
            obj.put("userId", userId);
            obj.put("facePhoto", userB64);
            obj.put("leftFingerPhoto", leftB64);
            obj.put("rightFingerPhoto", rightB64);
            obj.put("signaturePhoto", signatureB64);
            obj.put("skippedFinger", skippedFinger);
            obj.put("skippedSignature", skippedSignature);

        } catch (JSONException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        try {
            BiocidRestClient.putWithResponse(this, Utils.getProperty("api_base", this)
                    + "biometric-data/photos/", obj, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    dialogText.setText(getResources().getString(R.string.sent_data));
                    okButton.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    check.check();
                }

                @Override
                public void onSuccessResponse(JSONArray response) {
                    dialogText.setText(getResources().getString(R.string.sent_data));
                    okButton.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    check.check();
                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(ConfirmationDialog.this, "Error sending images", Toast.LENGTH_SHORT).show();
                    // Closes cancelled, so the confirmation screen keeps the data to send again.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        } catch (IOException e) {
            Log.e(ConfirmationDialog.class.getName(), "Erro ao obter URL");
        }
    }

    /**
     * Converts an array of bytes to a Base64 encoded string.
     *
     * @param array The array of bytes to be encoded.
     * @return The Base64 encoded string of the input, or an empty string if it is null.
     */
    private String getBase64(byte[] array) {
        if (array != null) {
            // Base64.DEFAULT inserts a line break every 76 output characters.
            return Base64.encodeToString(array, Base64.DEFAULT);
        } else {
            return "";
        }
    }

    /**
     * Empty on purpose: back does not close the dialog while the upload runs; it ends with the OK
     * button, or by itself when the upload fails.
     */
    @Override
    public void onBackPressed() {
    }

}
