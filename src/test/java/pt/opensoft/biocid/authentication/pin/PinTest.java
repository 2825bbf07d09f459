/*
 * Exercises PinActivity in both of its modes. A screen with the create field sets a PIN; once one
 * is stored, the next screen asks for it. The type helper finds which field is present, submits
 * text and returns the error shown. biometrics switches what BiometricManager reports. With it on,
 * creating a PIN is followed by a dialog and a biometric prompt that store hasFingerprint, and a
 * later screen goes straight to the prompt.
 */
package pt.opensoft.biocid.authentication.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.save;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Test
    public void createsThePinThenAsksForIt() throws Exception {
        // The user saved here is the one read back with id 0 below.
        BiometricDatabase db = save(new User());
        biometrics(false);
        PinActivity create = open();
        // Three digits must give the pin_four message and nine digits the pin_eight message; four
        // digits are accepted.
        assertEquals(create.getString(R.string.pin_four), type(create, "123"));
        assertEquals(create.getString(R.string.pin_eight), type(create, "123456789"));
        type(create, "4821");
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Saving runs in the background, so the stored int is polled until it equals 4821.
        await(() -> db.userDao().getUserById(0).getPin() == 4821);

        PinActivity ask = open();
        assertEquals(ask.getString(R.string.wrong_pin), type(ask, "4822"));
        // Letters get the same wrong_pin message as a wrong number.
        assertEquals(ask.getString(R.string.wrong_pin), type(ask, "abc"));
        type(ask, "4821");
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
    }

    @Test
    public void fingerprintIsOfferedStoredAndThenLogsIn() throws Exception {
        BiometricDatabase db = save(new User());
        biometrics(true);
        PinActivity create = open();
        type(create, "4821");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click post the biometric prompt before a successful scan is simulated.
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Read right after finishing, so the flag must be saved by then.
        assertTrue(db.userDao().getUserById(0).hasFingerprint);

        // The stored fingerprint is asked for at once; the PIN is not needed.
        PinActivity ask = open();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(ask::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
    }

    private static void biometrics(boolean available) {
        // ShadowBiometricManager's setCanAuthenticate decides whether the device reports
        // biometrics as available.
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(available);
    }

    private static PinActivity open() throws InterruptedException {
        PinActivity activity = Robolectric.buildActivity(PinActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PinActivity.class).putExtra("skipped_auth", false)).setup().get();
        // Which field appears depends on whether a PIN is already stored, so either one means the
        // screen is ready.
        await(() -> activity.findViewById(R.id.create_pin_textfield) != null || activity.findViewById(R.id.get_pin_textfield) != null);
        return activity;
    }

    /** Types into the PIN field shown, presses its button and returns the error shown. */
    private static String type(Activity activity, String pin) {
        // Creation mode is recognised by the create field; otherwise the get field and its button
        // are used.
        boolean create = activity.findViewById(R.id.create_pin_textfield) != null;
        TextInputLayout field = activity.findViewById(create ? R.id.create_pin_textfield : R.id.get_pin_textfield);
        field.getEditText().setText(pin);
        activity.findViewById(create ? R.id.create_pin_button : R.id.get_pin_button).performClick();
        // Runs the posted validation so the error has been set before it is read.
        ShadowLooper.idleMainLooper();
        // With no error this returns "null", which equals no message text.
        return String.valueOf(field.getError());
    }
}
