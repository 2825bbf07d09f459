/*
 * Checks the authenticator-app setup screen end to end. A user is saved first, and the Base32
 * secret the screen shows is read back. Confirming it must store that secret on user 0 and switch
 * to the code-entry field. The secret is then turned into the hex key that TOTP expects. A code
 * one off the current one must be refused, and the code computed after the clock moves on must be
 * accepted with RESULT_OK.
 */
package pt.opensoft.biocid.authentication.appauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.save;

import android.app.Activity;

import com.google.android.material.textfield.TextInputLayout;

import de.taimos.totp.TOTP;

import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;

@RunWith(RobolectricTestRunner.class)
public class AppAuthenticationTest {

    // Both read the time through the host's clock, so the looper can move it on.
    @Config(instrumentedPackages = {"de.taimos.totp", "pt.opensoft.biocid.authentication.appauth.AppAuthenticationActivity"})
    @Test
    public void secretIsStoredAndOnlyTheCurrentCodeIsAccepted() throws Exception {
        // The test later reads this user back with id 0.
        BiometricDatabase db = save(new User());

        AppAuthenticationActivity activity = Robolectric.buildActivity(AppAuthenticationActivity.class).setup().get();
        // Waits for the secret field to exist before reading the text shown in it.
        await(() -> activity.findViewById(R.id.secret_code_text) != null);
        String secret = ((TextInputLayout) activity.findViewById(R.id.secret_code_text)).getEditText().getText().toString();
        activity.findViewById(R.id.confirm_code_button).performClick();
        // The code-entry field appears only after the confirm press has been handled, so the
        // stored secret is checked after that.
        await(() -> activity.findViewById(R.id.get_code_textfield) != null);
        assertEquals(secret, db.userDao().getUserById(0).getSecret());

        // TOTP.getOTP takes a hex key while the screen shows Base32, so the secret is decoded to
        // bytes and then re-encoded as hex.
        String key = Hex.encodeHexString(new Base32().decode(secret));
        String code = TOTP.getOTP(key);
        TextInputLayout field = activity.findViewById(R.id.get_code_textfield);
        // Adding one and wrapping at a million gives a code that always differs but stays six
        // digits: 123456 becomes "123457", and 999999 becomes 1000000 % 1000000 = 0, which is
        // "000000".
        field.getEditText().setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        activity.findViewById(R.id.get_code_button).performClick();
        assertEquals(activity.getString(R.string.wrong_pin), String.valueOf(field.getError()));
        // Still on the screen a minute later: the code of that moment is the one accepted.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        // The code is computed only after the looper has moved the clock, so it belongs to the
        // later time step and not the one first shown.
        field.getEditText().setText(TOTP.getOTP(key));
        activity.findViewById(R.id.get_code_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
