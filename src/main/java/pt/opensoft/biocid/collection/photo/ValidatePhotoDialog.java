/*
 * Lets the user check a face photo against a remote validator before going on, in a dialog-sized
 * window. On creation it reads the photo bytes stored under "USER_PHOTO_VIDEO" and the attempt
 * number from the intent, then calls validatePhoto, which base64-encodes the photo and PUTs it
 * with the attempt number. The response callbacks swap the spinner for a check mark or an error
 * sign and reveal the buttons that fit the outcome. Those buttons close the dialog with RESULT_OK
 * or RESULT_CANCELED, and retry resets the views and sends the same request again.
 */
package pt.opensoft.biocid.collection.photo;

import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import pt.opensoft.biocid.utils.TransferData;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class ValidatePhotoDialog extends AppCompatActivity {

    private TextView dialogText;
    private TextView errorText;
    private ProgressBar progress;
    private Button okButton;
    private Button notOkButton;
    private Button retryButton;
    private Button goBackPrimary;
    private CheckView check;
    private ImageView errorCheck;

    private byte[] userPhoto;
    private int attemptNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window to 85% of the screen width and 40% of its height; a 1080x1920 screen
        // gives a 918x768 dialog.
        getWindow().setLayout((int) (width*.85), (int) (height*.4));

        // Read once here, so every retry from this dialog sends the same attempt number.
        attemptNumber = getIntent().getExtras().getInt("attemptNumber");

        setContentView(R.layout.activity_validation_dialog);
        dialogText = findViewById(R.id.validation_dialog_text);
        errorText = findViewById(R.id.error_dialog_text);
        progress = findViewById(R.id.validation_dialog_progress);
        okButton = findViewById(R.id.valid_button);
        notOkButton = findViewById(R.id.invalid_button);
        retryButton = findViewById(R.id.retry_button);
        goBackPrimary = findViewById(R.id.invalid_button_primary);
        check = findViewById(R.id.check);
        errorCheck = findViewById(R.id.error_sign);

        // On a read failure the photo becomes an empty array, so validatePhoto still runs and the
        // request is still sent.
        try {
            userPhoto = TransferData.get(this, "USER_PHOTO_VIDEO");
        } catch (IOException e) {
            Log.e(ValidatePhotoDialog.class.getSimpleName(), "Could not get user photo", e);
            userPhoto = new byte[0];
        }

        validatePhoto();

        // Only this button reports RESULT_OK, and it is shown only after a valid answer.
        okButton.setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });

        notOkButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        goBackPrimary.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Returns the screen to its waiting state, with spinner shown and result views and buttons
        // hidden, before sending the same photo again.
        retryButton.setOnClickListener(view -> {
            dialogText.setText(getResources().getString(R.string.validating_photo));
            progress.setVisibility(View.VISIBLE);
            check.setVisibility(View.INVISIBLE);
            // Unchecking resets the check animation so it plays again on the next valid answer.
            check.uncheck();
            errorCheck.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            notOkButton.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            errorText.setText("");

            validatePhoto();
        });
    }

    /**
     * Builds the body {"facePhoto": base64, "attemptNumber": n} and sends it; the screen changes
     * only when a callback below runs or the call throws.
     */
    private void validatePhoto() {

        String base64 = getBase64(userPhoto);

        JSONObject object = new JSONObject();

        // If a put fails, the object is sent with whatever fields were added before the failure.
        try {
            object.put("facePhoto", base64);
            object.put("attemptNumber", attemptNumber);
        } catch (JSONException e) {
            Log.e("JSON Error", Objects.requireNonNull(e.getMessage()));
        }

        try {
            // The URL is the configured "api_base" property followed by
            // "biometric-data/validate/".
            BiocidRestClient.putWithResponse(ValidatePhotoDialog.this, Utils.getProperty("api_base", ValidatePhotoDialog.this) +
                    "biometric-data/validate/", object, new VolleyCallback() {

                // A JSON array answer changes nothing on screen.
                @Override
                public void onSuccessResponse(JSONArray response) {

                }

                @Override
                public void onSuccess(JSONObject response) {
                    // Both keys are read before branching. errorCode matters only for an invalid
                    // photo, so a missing one counts as 0 rather than failing a valid answer.
                    boolean isValid;
                    int errorCode;

                    try {
                        // getBoolean throws when "valid" is missing or not a boolean, which jumps
                        // to the catch below and leaves the spinner showing.
                        isValid = response.getBoolean("valid");
                        errorCode = response.optInt("errorCode");

                        // A valid photo shows the animated check and the OK button only.
                        if (isValid) {
                            dialogText.setText(getResources().getString(R.string.valid_photo));
                            progress.setVisibility(View.INVISIBLE);
                            check.setVisibility(View.VISIBLE);
                            check.check();
                            okButton.setVisibility(View.VISIBLE);
                        } else {
                            // An invalid photo offers only the primary go-back button, which
                            // cancels.
                            dialogText.setText(getResources().getString(R.string.invalid_photo));
                            progress.setVisibility(View.INVISIBLE);
                            errorCheck.setVisibility(View.VISIBLE);
                            goBackPrimary.setVisibility(View.VISIBLE);

                            // Codes 1 and 2 pick their own messages; 3 and any other value share
                            // the unknown-error text, the others also being logged. {"valid":
                            // false} with no errorCode gives 0 and lands in default.
                            switch (errorCode) {
                                case 1:
                                    errorText.setText(getResources().getString(R.string.image_error));
                                    break;
                                case 2:
                                    errorText.setText(getResources().getString(R.string.cut_error));
                                    break;
                                case 3:
                                    errorText.setText(getResources().getString(R.string.unknown_error));
                                    break;
                                default:
                                    Log.e("ErrorCode", "Código de erro desconhecido");
                                    errorText.setText(getResources().getString(R.string.unknown_error));
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("Error", "Error getting boolean value");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // A failed request shows the communication error with both cancel buttons.
                    dialogText.setText(getResources().getString(R.string.invalid_photo));
                    progress.setVisibility(View.INVISIBLE);
                    errorCheck.setVisibility(View.VISIBLE);
                    notOkButton.setVisibility(View.VISIBLE);
                    goBackPrimary.setVisibility(View.VISIBLE);
                    errorText.setText(getResources().getString(R.string.comm_error));
                }
            });

        } catch (Exception e) {
            // Covers failures thrown before the request is queued, such as from the property
            // lookup; unlike onError it shows only notOkButton.
            dialogText.setText(getResources().getString(R.string.invalid_photo));
            progress.setVisibility(View.INVISIBLE);
            errorCheck.setVisibility(View.VISIBLE);
            notOkButton.setVisibility(View.VISIBLE);
            errorText.setText(getResources().getString(R.string.comm_error));
        }
    }

    private String getBase64(byte[] bytes) {

        // A null array yields an empty string.
        if (bytes != null) {

            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        return "";
    }
}
