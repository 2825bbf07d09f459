/*
 * Hosts the PIN and fingerprint unlock flow. onCreate loads the local user on a background thread,
 * then shows CreatePinFragment or AskForPinFragment, and opens the biometric prompt at once if
 * fingerprint is enabled. The fragments call back through PinInterface: createUserPin saves a new
 * PIN and may offer fingerprint enrollment, and confirmUserPin compares entered PINs. The user
 * field stays null until that loading thread has run, so the callbacks depend on it having
 * finished.
 */
package pt.opensoft.biocid.authentication.pin;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.room.Room;

import java.util.concurrent.Executor;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.interfaces.PinInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class PinActivity extends AppCompatActivity implements PinInterface {

    private BiometricDatabase database;
    private BiometricPrompt.PromptInfo promptInfo;
    private BiometricPrompt biometricPrompt;
    private Executor executor;
    private boolean firstTime;
    /**
     * Read from the "skipped_auth" extra; it decides which result code endActivity returns.
     */
    private boolean hasSkippedAuth;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        // getExtras() is null when the launching Intent carries no extras, so callers must put at
        // least one extra on it.
        hasSkippedAuth = getIntent().getExtras().getBoolean("skipped_auth", false);

        database = Room.databaseBuilder(
                getApplicationContext(),
                BiometricDatabase.class,
                "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2)
                .build();

        createBiometricPrompt();

        new Thread(() -> {
            user = database.userDao().getUserById(Constants.LOCAL_USER_ID);

            if (!user.hasPin) {
                changeToFragment(new CreatePinFragment());
            } else {
                changeToFragment(new AskForPinFragment());
            }

            // The prompt must be shown on the UI thread, hence runOnUiThread. The fragment behind
            // it stays available as the PIN fallback.
            if(user.hasFingerprint) {
                runOnUiThread(this::validateFingerprint);
            }
        }).start();
    }

    private void createBiometricPrompt() {
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(PinActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // firstTime becomes true only after the user accepts enrollment in
                // askForFingerprint's dialog. Only that case stores the flag; ordinary fingerprint
                // unlocks skip the database write.
                if(isFirstTime()) {
                    new Thread(() -> {
                        user.setHasFingerprint(true);
                        database.userDao().updateUser(user);
                        endActivity();
                    }).start();
                } else {
                    endActivity();
                }
            }
        });

        // BiometricPrompt requires a negative button when only biometrics are allowed. Pressing it
        // closes the prompt and leaves the PIN fragment on screen.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getResources().getString(R.string.fingerprint_login))
                .setNegativeButtonText(getResources().getString(R.string.use_pin))
                .build();
    }

    @Override
    public void onBackPressed() {
        // When the "authenticated" extra is 1, finishAffinity also closes the activities below
        // this one in the task. In every case the result is RESULT_CANCELED.
        if(getIntent().getIntExtra("authenticated", 0) == 1) {
            finishAffinity();
        }

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void changeToFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.pin_layout, fragment).commitAllowingStateLoss();
    }

    public void createUserPin(int pin) {
        // The save runs on its own thread while the code below carries on at once, so the activity
        // can finish before the write completes.
        new Thread(() -> {
            user.setHasPin(true);
            user.setPin(pin);
            database.userDao().updateUser(user);
        }).start();

        if(canUseFingerprint()) {
            askForFingerprint();
        } else {
            endActivity();
        }
    }

    private void askForFingerprint() {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.ask_for_fingerprint)
                .setMessage(R.string.ask_for_fingerprint_msg)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> setFingerprintUse())
                .setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> endActivity()).show());
    }

    private void setFingerprintUse() {
        firstTime = true;
        validateFingerprint();
    }

    private boolean isFirstTime() {
        return firstTime;
    }

    private boolean canUseFingerprint() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // BIOMETRIC_SUCCESS means biometric hardware is present and at least one biometric is
        // enrolled.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public boolean hasFingerprint() {
        return user.hasFingerprint;
    }

    public void validateFingerprint() {
        biometricPrompt.authenticate(promptInfo);
    }

    public boolean confirmUserPin(int pin) {
        return user.getPin() == pin;
    }

    public void endActivity() {
        // RESULT_OK_NOT_AUTHENTICATED lets the caller tell an unlock that followed a skipped
        // sign-in apart from a normal one.
        setResult(hasSkippedAuth ? Constants.RESULT_OK_NOT_AUTHENTICATED : Activity.RESULT_OK);
        finish();
    }
}
