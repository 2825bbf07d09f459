/*
 * Covers password login for a user whose phone still needs checking. The login must open the SMS
 * screen with request code 110, and that screen is then built from the same intent. The code the
 * server generated for user 103 is read from StandInServers.phoneCode. A different code is typed
 * first and must show wrong_token, then the real one must finish the screen with RESULT_OK and
 * mark user 0 as phoneVerified. Returning that result to the login screen must lead to the PIN
 * screen with request code 100.
 */
package pt.opensoft.biocid.authentication.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.database;
import static pt.opensoft.biocid.Jobs.next;

import android.Manifest;
import android.app.Activity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MessageVerificationTest {

    @Test
    public void smsCodeVerifiesThePhoneAndLeadsToThePin() throws Exception {
        StandInServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AuthenticationActivity login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.email)).getEditText().setText("joao.santos@biocid.test");
        ((TextInputLayout) login.findViewById(R.id.password)).getEditText().setText("Cidadao#3");
        login.findViewById(R.id.loginBtn).performClick();
        ShadowActivity.IntentForResult phone = next(login);
        assertEquals(MessageVerificationActivity.class.getName(), phone.intent.getComponent().getClassName());
        assertEquals(110, phone.requestCode);

        MessageVerificationActivity activity = Robolectric.buildActivity(MessageVerificationActivity.class, phone.intent).setup().get();
        // The code exists only once the screen has asked the server to send it, so the test waits
        // for both the code and the field.
        await(() -> StandInServers.phoneCode(103) != null && activity.findViewById(R.id.get_token_field) != null);
        String code = StandInServers.phoneCode(103);
        TextInputLayout field = activity.findViewById(R.id.get_token_field);
        // Picks a code that never matches: if the sent code is "000000" it types "000001",
        // otherwise "000000".
        field.getEditText().setText(code.equals("000000") ? "000001" : "000000");
        activity.findViewById(R.id.send_token_button).performClick();
        String wrong = activity.getString(R.string.wrong_token);
        // The check is answered asynchronously, so the test waits for the error instead of
        // asserting it at once.
        await(() -> wrong.equals(String.valueOf(field.getError())));

        field.getEditText().setText(code);
        activity.findViewById(R.id.send_token_button).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BiometricDatabase db = database();
        // The verified flag is written in the background after the screen finishes, so it is
        // polled.
        await(() -> db.userDao().getUserById(0).phoneVerified);

        // Hands the SMS screen's OK back to the login screen, as the system would when it
        // finishes.
        shadowOf(login).receiveResult(phone.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult pin = next(login);
        assertEquals(PinActivity.class.getName(), pin.intent.getComponent().getClassName());
        assertEquals(100, pin.requestCode);
    }
}
