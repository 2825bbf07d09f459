/*
 * Signs a stored PDF in two stages. First authorize launches an AppAuth authorization intent from
 * CmdAuthentication, and onActivityResult passes the response to getToken, which exchanges it for
 * an access token. Then the user types a signature PIN, and sign posts the document, page, PIN and
 * optional position as JSON, with the token as a bearer header. Replies come back through the
 * VolleyCallback methods. A good reply writes the returned bytes to a file and finishes with
 * RESULT_OK, a failed flag reopens the PIN step, and a network error finishes with
 * RESULT_CANCELED. prepareToAuthenticate and prepareToSign switch the same views between the two
 * stages.
 */
package pt.opensoft.biocid.digitalsignature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthorizationResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.authentication.cmd.CmdAuthentication;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.FileUtils;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class Cmd extends AppCompatActivity implements VolleyCallback {

    /**
     * Holds the PDF bytes read in sign and, after a good reply, the decoded bytes returned by the
     * server.
     */
    private byte[] documentByteArray;
    /**
     * Set by getToken once the exchange returns a token; sign reads it for the Authorization
     * header, and the sign button only appears after it is set.
     */
    private String cmdAccessToken;
    private Button authButton;
    private Button signButton;
    private TextView title;
    private TextView description;
    private TextInputLayout signaturePin;
    private ProgressBar cmdSignatureProgressBar;
    /**
     * Optional x and y for the visible signature, taken from the Position extra; sign adds
     * coordinates only when exactly two values are present.
     */
    private float[] positions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmd);

        cmdSignatureProgressBar = findViewById(R.id.cmd_signature_progress);
        authButton = findViewById(R.id.auth_cmd);
        authButton.setOnClickListener(v -> authorize());

        signButton = findViewById(R.id.sign_by_cmd);
        signButton.setOnClickListener(v -> sign());

        title = findViewById(R.id.cmd_title);
        description = findViewById(R.id.cmd_desc);
        signaturePin = findViewById(R.id.pinCMD);


        positions = getIntent().getFloatArrayExtra("Position");

        // The screen always opens at the authorize stage.
        prepareToAuthenticate();
    }

    private void prepareToAuthenticate() {
        // runOnUiThread lets this helper be called from network and token callbacks as well as
        // from the UI thread.
        runOnUiThread(() -> {
            authButton.setVisibility(View.VISIBLE);
            signButton.setVisibility(View.INVISIBLE);
            title.setText(R.string.cmd_auth_confirmation_title);
            description.setText(R.string.cmd_auth_confirmation_description);
            signaturePin.setVisibility(View.INVISIBLE);
            cmdSignatureProgressBar.setVisibility(View.INVISIBLE);
        });
    }

    private void prepareToSign() {
        runOnUiThread(() -> {
            authButton.setVisibility(View.INVISIBLE);
            signButton.setVisibility(View.VISIBLE);
            title.setText(R.string.cmd_sign_confirmation_title);
            description.setText(R.string.cmd_sign_confirmation_description);
            signaturePin.setVisibility(View.VISIBLE);
            cmdSignatureProgressBar.setVisibility(View.INVISIBLE);
        });
    }

    private void authorize() {
        this.cmdSignatureProgressBar.setVisibility(View.VISIBLE);
        authButton.setVisibility(View.INVISIBLE);
        // The progress bar stays on and both buttons stay hidden until the flow returns through
        // onActivityResult.
        Intent intent = new CmdAuthentication()
                .authorize(this);
        // The request code lets onActivityResult tell this reply apart from others.
        startActivityForResult(intent, Constants.CMD_AUTH_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.CMD_AUTH_CODE) {
            // A cancelled or failed flow yields no response, and getToken turns that back into the
            // authorize stage.
            getToken(AuthorizationResponse.fromIntent(data));
        }
    }

    private void getToken(AuthorizationResponse authorizationResponse) {
        if (authorizationResponse == null) {
            prepareToAuthenticate();
            return;
        }
        new CmdAuthentication().getAccessToken(this, authorizationResponse, (tokenResponse, authorizationException) -> {
            // A refused exchange brings no token: back to the authorize step, as above.
            if (tokenResponse == null) {
                prepareToAuthenticate();
                return;
            }
            // From here on sign can put this token in its request.
            this.cmdAccessToken = tokenResponse.accessToken;
            prepareToSign();
            this.cmdSignatureProgressBar.setVisibility(View.VISIBLE);
            this.cmdSignatureProgressBar.setVisibility(View.INVISIBLE);
        });
    }

    private void sign() {
        this.cmdSignatureProgressBar.setVisibility(View.VISIBLE);
        signaturePin.setVisibility(View.INVISIBLE);
        signButton.setVisibility(View.INVISIBLE);
        try {
            // Reads the whole PDF that the caller left in the app files as document.pdf.
            File pdfFile = new File(this.getFilesDir(), "document.pdf");
            documentByteArray = FileUtils.readFileToBytes(pdfFile);

            positions = getIntent().getFloatArrayExtra("Position");

            JSONObject documentJson = new JSONObject();

            TextInputLayout signaturePinEditText = findViewById(R.id.pinCMD);
            String pin = signaturePinEditText.getEditText().getText().toString();

            // Each request gets a random file name, and the page defaults to 1 when the caller
            // passed no Page extra.
            documentJson.put("filename", UUID.randomUUID().toString() + ".pdf");
            documentJson.put("page", getIntent().getIntExtra("Page", 1));
            documentJson.put("pin", pin);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // string.
            documentJson.put("document", Base64.encodeToString(documentByteArray, Base64.NO_WRAP).trim());
            documentJson.put("visible", true);
            // Any other length, such as an empty array, leaves coordinates out of the request.
            if (positions.length == 2) {
                JSONObject coordinates = new JSONObject();
                coordinates.put("x", positions[0]);
                coordinates.put("y", positions[1]);

                documentJson.put("coordinates", coordinates);
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + cmdAccessToken);

            // Waits up to two minutes: TimeUnit turns 2 minutes into 120000 ms, cast to int for
            // the client. The reply arrives in onSuccess or onError on this activity.
            BiocidRestClient.postWithResponse(
                    this.getApplicationContext(),
                    Utils.getProperty("cmd_api_digital_signature_url", this),
                    documentJson,
                    this,
                    headers,
                    (int) TimeUnit.MINUTES.toMillis(2));
        } catch (JSONException | IOException e) {
            Log.e("CMD_Error: ", e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        // Hands back only RESULT_CANCELED: the document can be megabytes, more than a result
        // intent can carry, and the caller keeps its own copy in the app files.
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * Left empty: only object replies are handled by this screen.
     */
    @Override
    public void onSuccessResponse(JSONArray response) {

    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // With failed set to true (a wrong PIN) the activity stays open: the error is shown and
            // the PIN can be typed again.
            if (response.getBoolean("failed")) {
                Toast.makeText(this, R.string.cmd_sign_error, Toast.LENGTH_LONG).show();
                prepareToSign();
                return;
            }

            // The document field of a good reply holds Base64 text, and DEFAULT decoding also
            // accepts line breaks in it.
            documentByteArray = Base64.decode(response.getString("document"), Base64.DEFAULT);
            // The signed bytes go to signature_image in the app files rather than into the result
            // intent, which stays empty.
            File document = new File(this.getFilesDir(), "signature_image");
            FileUtils.writeBytesToFile(document, documentByteArray);
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } catch (JSONException | IOException e) {
            // A reply missing the failed or document field lands here and is only logged, so the
            // activity stays open.
            Log.e("CMD_Error: ", e.getMessage());
        }
    }

    @Override
    public void onError(VolleyError error) {
        // Timeouts and connection failures carry no response body
        String errBodyStr = error.networkResponse != null && error.networkResponse.data != null
                ? new String(error.networkResponse.data, StandardCharsets.UTF_8)
                : "";
        // A known server message in the body selects a specific toast; any other body, including
        // the empty one, gets the general error.
        if (errBodyStr.contains("Digital signature not active for the user")) {
            Toast.makeText(this, R.string.cmd_digital_signature_not_active_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.cmd_sign_error, Toast.LENGTH_LONG).show();
        }
        // Finishes with RESULT_CANCELED, so any network error closes the signing screen instead of
        // offering a new PIN attempt.
        onBackPressed();
        Log.e(Cmd.class.getName(),"Erro ao criar assinatura com CMD");
    }
}
