/*
 * Runs a face liveness check for the user whose biometridId comes in the launching intent, then
 * compares the captured face with the image at the intent's "imagePath". onCreate decides whether
 * the video-call button may show, then getConfigAndInitLiveness fetches the liveness config from
 * the API and starts detection with this activity as callback. A live face goes on to
 * validateEntityBase64, and validateEntityCallback shows success or failure, mostly through
 * runnables posted 2000 ms later on the main thread. The proceed button returns RESULT_OK only if
 * isAuthenticated was set, back press returns RESULT_BACKPRESS, and the video button returns
 * RESULT_CANCELED.
 */
package pt.opensoft.biocid.authentication.polygon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import cdflynn.android.library.checkview.CheckView;

import com.android.volley.VolleyError;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthDocs;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthFace;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.FaceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;
import com.evrafen.biometrid_auth_android_sdk.liveness.LivenessCustomisation;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class PolygonAuthenticationActivity extends AppCompatActivity implements AuthFaceCallback, AuthDocsCallback {

    private static final String TAG = "Liveness";
    private String biometridId;
    private String publicKey;
    /**
     * These five values are filled from the liveness/config response in onSuccess and only read
     * there to build the LivenessCustomisation.
     */
    private String livenessToken;
    private String appId;
    private String expiryDate;
    private String licenseKey;
    private String fileName;

    /**
     * Starts false; onCreate sets it true unless the property is exactly "false", and if reading
     * the property throws it stays false, so failure screens never show the video button.
     */
    private boolean shouldShowVcButton = false;

    private ImageView errorSign;
    private TextView textField;
    private CheckView checkView;
    private ProgressBar progressBar;
    private Button tryAgainButton;
    private Button goToVideoButton;
    private Button proceedButton;

    /**
     * -2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a back press
     * apart.
     */
    public static final int RESULT_BACKPRESS = -2;

    /**
     * Set true only by the delayed success runnable in validateEntityCallback; every failure
     * screen sets it false, and the proceed button reads it to pick the result code.
     */
    private boolean isAuthenticated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygon_auth);

        errorSign = findViewById(R.id.error_sign);
        textField = findViewById(R.id.polygon_text);
        checkView = findViewById(R.id.polygon_check);
        progressBar = findViewById(R.id.polygon_progress);
        proceedButton = findViewById(R.id.proceed_button);
        tryAgainButton = findViewById(R.id.try_again_button);
        goToVideoButton = findViewById(R.id.skip_to_vc_button);

        try {
            // The comparison is case-sensitive, so "False" or any other value shows the button.
            String displayVcButtonProperty = Utils.getProperty("should_show_schedule_vc_button", this);
            if (displayVcButtonProperty.equals("false")) {
                shouldShowVcButton = false;
                goToVideoButton.setVisibility(View.GONE);
            } else {
                shouldShowVcButton = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao buscar a property", e);
        }


        // biometridId do utilizador que pretende realizar a auth
        Intent intent = getIntent();
        biometridId = intent.getStringExtra("biometridId");
        fileName = intent.getStringExtra("imagePath");

        // Starts the config fetch at once; the layout's initial state stays on screen until a
        // callback changes it.
        getConfigAndInitLiveness();

        proceedButton.setOnClickListener(view -> {
            // Pressing proceed on any failure screen reports Constants.RESULT_OK_NOT_AUTHENTICATED
            // instead of RESULT_OK.
            setResult(isAuthenticated ? RESULT_OK : Constants.RESULT_OK_NOT_AUTHENTICATED);
            finish();
        });

        goToVideoButton.setOnClickListener(view -> {
            // The caller can tell RESULT_CANCELED from back press (-2) and failure (60).
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Fetches the config from api_base + "liveness/config" and starts detection; it is also the
     * retry path, because both callbacks bind the try-again button to call it again, so each retry
     * builds a fresh LivenessCustomisation from a new response.
     */
    private void getConfigAndInitLiveness() {
        try {
            BiocidRestClient.get(getApplicationContext(), Utils.getProperty("api_base", this) +
                    "liveness/config", new VolleyCallback() {
                    // Array responses are ignored; only the object callback starts detection.
                    @Override
                    public void onSuccessResponse(JSONArray result) {
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // getString throws when any of the five keys is missing, which lands
                            // in the catch below and shows the error screen instead of starting
                            // detection.
                            publicKey = response.getString("publicKey");
                            livenessToken = response.getString("livenessToken");
                            appId = response.getString("appId");
                            expiryDate = response.getString("expiryDate");
                            licenseKey = response.getString("key");

                            LivenessCustomisation customisation = new LivenessCustomisation();
                            customisation.setAppId(appId);
                            customisation.setExpiryDate(expiryDate);
                            customisation.setLicenseKey(licenseKey);
                            customisation.setLivenessToken(livenessToken);
                            customisation.setPublicKey(publicKey);

                            // Bound before detection starts so that any later failure screen's
                            // try-again button re-runs the whole fetch; each binding replaces the
                            // previous listener.
                            tryAgainButton.setOnClickListener(v -> {
                                // Reset UI to the loading state
                                textField.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                tryAgainButton.setVisibility(View.INVISIBLE);
                                goToVideoButton.setVisibility(View.INVISIBLE);
                                errorSign.setVisibility(View.INVISIBLE);

                                // Capture face
                                getConfigAndInitLiveness();
                            });

                            initLiveness(customisation);
                        } catch (Exception exception) {
                            Log.e(TAG, "Erro ao obter configuracoes do Liveness", exception);
                            showLivenessError();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A fixed text stands in when the Volley error carries no message.
                        Log.e(TAG, error.getMessage() != null ? error.getMessage() : "Unexpected error", error);

                        // Same retry binding as on success, so the try-again button also works
                        // when the config could not be fetched.
                        tryAgainButton.setOnClickListener(v -> {
                            // Reset UI to the loading state
                            textField.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            tryAgainButton.setVisibility(View.INVISIBLE);
                            goToVideoButton.setVisibility(View.INVISIBLE);
                            errorSign.setVisibility(View.INVISIBLE);

                            // Capture face
                            getConfigAndInitLiveness();
                        });

                        showLivenessError();
                    }


                });
        } catch (IOException e) {
            // Reached when reading api_base fails; the request is then never sent.
            Log.e(TAG, "Erro a ir buscar token e chave", e);
            showLivenessError();
        }
    }

    private void initLiveness(LivenessCustomisation customisation) {
        // Passing this activity as the callback routes the outcome to livenessDetectionResult.
        BiometridAuthFace.getInstance().startLivenessDetection(biometridId, customisation, PolygonAuthenticationActivity.this);
    }


    /**
     * Config-failure screen with liveness_auth_fail text; unlike the other failure screens it
     * shows at once, without the 2000 ms delay.
     */
    private void showLivenessError() {

        progressBar.setVisibility(View.INVISIBLE);
        errorSign.setVisibility(View.VISIBLE);
        textField.setVisibility(View.VISIBLE);
        textField.setText(R.string.liveness_auth_fail);
        tryAgainButton.setVisibility(View.VISIBLE);
        isAuthenticated = false;
        if (shouldShowVcButton)
            goToVideoButton.setVisibility(View.VISIBLE);
        proceedButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Clears polygon_failed before leaving, so a back press is not recorded as a failed check.
        setPolygonError(false);
        setResult(RESULT_BACKPRESS);
        finish();
    }

    private void setPolygonError(boolean error) {
        // apply updates the in-memory value at once and writes to disk in the background.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("polygon_failed", error);
        editor.apply();
    }

    /**
     * Required by the interfaces; this screen uses only livenessDetectionResult and
     * validateEntityCallback.
     */
    @Override
    public void analyzeFaceCallback(boolean b, SessionType sessionType, FaceResponseStatus faceResponseStatus, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void livenessDetectionResult(boolean success, String base64Face, String resultCode, Errors errors) {

        if (success) {
            // The live face goes on as base64 for comparison with the image at fileName; the
            // answer arrives in validateEntityCallback.
            BiometridAuthDocs.getInstance().validateEntityBase64(base64Face, fileName, PolygonAuthenticationActivity.this);
        } else {
            runOnUiThread(() -> {
                // The Handler is created inside runOnUiThread, so it binds to the main looper and
                // the delayed runnable may touch views.
                Handler handler = new Handler();
                Runnable runnable = () -> {
                    // Show liveness failure UI
                    progressBar.setVisibility(View.INVISIBLE);
                    errorSign.setVisibility(View.VISIBLE);
                    textField.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.VISIBLE);
                    textField.setText(R.string.polygon_auth_fail);
                    tryAgainButton.setVisibility(View.VISIBLE);
                    if (shouldShowVcButton)
                        goToVideoButton.setVisibility(View.VISIBLE);
                    isAuthenticated = false;
                };
                handler.postDelayed(runnable, 2000);
            });
        }
    }

    @Override
    public void validateEntityCallback(boolean success, JSONObject jsonObject, Errors errors) {
        if (success) {
            Log.i("response", String.valueOf(jsonObject));
            runOnUiThread(() -> {
                Handler handler = new Handler();
                Runnable runnable = () -> {
                    // Change UI to success result of prior capture face
                    isAuthenticated = true;
                    progressBar.setVisibility(View.INVISIBLE);
                    checkView.setVisibility(View.VISIBLE);
                    // check() draws the animated tick on the view just made visible.
                    checkView.check();
                    textField.setVisibility(View.VISIBLE);
                    textField.setText(R.string.auth_success);
                    proceedButton.setVisibility(View.VISIBLE);
                };
                handler.postDelayed(runnable, 2000);
            });
        } else {
            Log.e("error", errors != null && errors.getMessage() != null ? errors.getMessage() : "Unexpected error");
            // The database work runs on a new thread because Room rejects main-thread queries by
            // default; runOnUiThread only starts that thread.
            runOnUiThread(() -> new Thread(() -> {
                // A separate database instance is built for this lookup and closed when the thread
                // ends.
                BiometricDatabase db = Room.databaseBuilder(getApplicationContext(),
                        BiometricDatabase.class, "biometric_database")
                        .addMigrations(Utils.MIGRATION_1_2)
                        .build();
                User user = db.userDao().getUserById(Constants.LOCAL_USER_ID);
                // Without a PIN the failure is recorded in polygon_failed and the screen closes at
                // once with RESULT_OK_NOT_AUTHENTICATED; with a PIN the flag is cleared and the
                // failure screen appears so the user can retry.
                if (!user.isHasPin()) {
                    setPolygonError(true);
                    db.userDao().updateUser(user);
                    setResult(Constants.RESULT_OK_NOT_AUTHENTICATED);
                    finish();
                } else {
                    setPolygonError(false);
                    db.userDao().updateUser(user);
                    runOnUiThread(() -> {
                        Handler handler = new Handler();
                        Runnable runnable = () -> {
                            // Show validation failure UI
                            isAuthenticated = false;
                            progressBar.setVisibility(View.INVISIBLE);
                            errorSign.setVisibility(View.VISIBLE);
                            textField.setVisibility(View.VISIBLE);
                            tryAgainButton.setVisibility(View.VISIBLE);
                            textField.setText(R.string.polygon_validate_error);
                            if (shouldShowVcButton)
                                goToVideoButton.setVisibility(View.VISIBLE);
                            proceedButton.setVisibility(View.VISIBLE);
                        };
                        handler.postDelayed(runnable, 2000);

                    });
                }
                db.close();
            }).start());
        }
    }

    @Override
    public void validateDocCallback(boolean b, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void findUserByFaceCallback(boolean b, String s, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void findUserFacePropertiesCallback(boolean b, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void authFlowCallback(boolean b, Engine engine, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void restartSessionCallback(boolean b, JSONObject jsonObject, Errors errors) {

    }
}
