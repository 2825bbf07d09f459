package pt.opensoft.biocid.authentication.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.room.Room;

import com.google.android.material.textfield.TextInputLayout;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.videoconference.utilities.Utils;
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
        await(() -> StandInServers.phoneCode(103) != null && activity.findViewById(R.id.get_token_field) != null);
        String code = StandInServers.phoneCode(103);
        TextInputLayout field = activity.findViewById(R.id.get_token_field);
        field.getEditText().setText(code.equals("000000") ? "000001" : "000000");
        activity.findViewById(R.id.send_token_button).performClick();
        String wrong = activity.getString(R.string.wrong_token);
        await(() -> wrong.equals(String.valueOf(field.getError())));

        field.getEditText().setText(code);
        activity.findViewById(R.id.send_token_button).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BiometricDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), BiometricDatabase.class, "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2).allowMainThreadQueries().build();
        await(() -> db.userDao().getUserById(0).phoneVerified);

        shadowOf(login).receiveResult(phone.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult pin = next(login);
        assertEquals(PinActivity.class.getName(), pin.intent.getComponent().getClassName());
        assertEquals(100, pin.requestCode);
    }

    private static ShadowActivity.IntentForResult next(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.get(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
