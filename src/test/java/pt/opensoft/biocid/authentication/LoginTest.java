/*
 * Robolectric tests of the login form and of InsertNicActivity, the identity-number step. open()
 * starts the servers, grants the camera and builds the launcher. logIn fills both fields, clicks
 * login and returns whatever is next started for result. Different accounts lead to different
 * steps: the call queue, the identity-number step with request code 113, or PinActivity with
 * request code 100. After the identity number is saved, the login goes on to the liveness check
 * with request code 112.
 */
package pt.opensoft.biocid.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.next;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.authentication.polygon.PolygonAuthenticationActivity;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void eachKindOfUserIsSentToItsNextStep() throws Exception {
        // Each login leaves its user in the device row: the one marked verified comes last.
        ShadowActivity.IntentForResult queue = logIn(open(), "sofia.martins@biocid.test", "Cidada#6");
        assertEquals(VideoConferenceQueueActivity.class.getName(), queue.intent.getComponent().getClassName());
        // The queue screen receives the call's room name as the room extra.
        assertEquals("auth-501", queue.intent.getStringExtra("room"));
        // No backend record yet: it is made, and the identity check asks for the ID number.
        assertEquals(InsertNicActivity.class.getName(), logIn(open(), "ines.rocha@biocid.test", "Cidada#8").intent.getComponent().getClassName());
        assertEquals(PinActivity.class.getName(), logIn(open(), "carla.nunes@biocid.test", "Funcionaria#9").intent.getComponent().getClassName());
        // A verified citizen goes to the SMS step (MessageVerificationTest); this one skips it.
        ShadowActivity.IntentForResult pin = logIn(open(), "ana.silva@biocid.test", "Cidada#2");
        assertEquals(PinActivity.class.getName(), pin.intent.getComponent().getClassName());
        assertEquals(100, pin.requestCode);
        Context app = RuntimeEnvironment.getApplication();
        // A successful login leaves an access token in the same preferences file SessionTest
        // reads.
        assertNotNull(app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE).getString("access_token", null));
    }

    @Test
    public void inputErrorsAndWrongPasswordStartNothing() throws Exception {
        AuthenticationActivity activity = open();
        TextInputLayout email = activity.findViewById(R.id.email);
        TextInputLayout password = activity.findViewById(R.id.password);
        // Clicking with both fields empty sets an error on each layout, so validation does not
        // stop at the first field.
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals(activity.getString(R.string.empty_email), String.valueOf(email.getError()));
        assertEquals(activity.getString(R.string.empty_password), String.valueOf(password.getError()));
        // A value without an @ and domain is rejected locally with wrong_email before any request.
        type(activity, "ana.silva", "x");
        assertEquals(activity.getString(R.string.wrong_email), String.valueOf(email.getError()));
        // With a well-formed address and a wrong password, the refusal shows only as the
        // failed_authentication toast. The test waits for it because the answer arrives
        // asynchronously.
        type(activity, "ana.silva@biocid.test", "x");
        String wrong = activity.getString(R.string.failed_authentication);
        await(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void registerOpensThePortalRegistrationPage() throws Exception {
        AuthenticationActivity activity = open();
        activity.findViewById(R.id.registerBtn).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets an ACTION_VIEW intent for the portal's registo-online page on the local
        // server.
        assertEquals("http://127.0.0.1:18080/portal/registo-online", browser.getDataString());
    }

    @Test
    public void passportNumberIsSavedAndTheIdentityCheckGoesOn() throws Exception {
        AuthenticationActivity login = open();
        ShadowActivity.IntentForResult nicStep = logIn(login, "pedro.alves@biocid.test", "Cidadao#5");
        assertEquals(InsertNicActivity.class.getName(), nicStep.intent.getComponent().getClassName());
        assertEquals(113, nicStep.requestCode);

        InsertNicActivity activity = Robolectric.buildActivity(InsertNicActivity.class, nicStep.intent).setup().get();
        // Here only the passport box is checked, with a number that the step accepts.
        enter(activity, "87654321", false, true);
        // The step finishes itself with RESULT_OK once the number is saved, so the test waits for
        // isFinishing.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The test relays the step's OK result to the login by hand, and the login then starts the
        // liveness check.
        shadowOf(login).receiveResult(nicStep.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult liveness = next(login);
        assertEquals(PolygonAuthenticationActivity.class.getName(), liveness.intent.getComponent().getClassName());
        assertEquals(112, liveness.requestCode);
    }

    @Test
    public void wrongIdNumberInputShowsItsErrorAndGoBackReturns80() throws Exception {
        Intent nicStep = logIn(open(), "pedro.alves@biocid.test", "Cidadao#5").intent;
        InsertNicActivity activity = Robolectric.buildActivity(InsertNicActivity.class, nicStep).setup().get();
        TextInputLayout nic = activity.findViewById(R.id.insert_nic);
        CheckBox cni = activity.findViewById(R.id.cni);
        // With both boxes checked, the test expects select_only_one on the cni box and empty_nic
        // on the number field.
        enter(activity, "87654321", true, true);
        assertEquals(activity.getString(R.string.select_only_one), String.valueOf(cni.getError()));
        assertEquals(activity.getString(R.string.empty_nic), String.valueOf(nic.getError()));
        // With neither box checked, the cni box shows must_select_one.
        enter(activity, "87654321", false, false);
        assertEquals(activity.getString(R.string.must_select_one), String.valueOf(cni.getError()));
        enter(activity, "", true, false);
        assertEquals(activity.getString(R.string.empty_nic), String.valueOf(nic.getError()));
        // This number passes the local checks. The invalid_nic error comes from the server's
        // answer, so the test waits for it.
        enter(activity, "99999999", true, false);
        String invalid = activity.getString(R.string.invalid_nic);
        await(() -> invalid.equals(String.valueOf(nic.getError())));

        activity.findViewById(R.id.go_back_nic).performClick();
        // The go-back button leaves result code 80 on the step.
        assertEquals(80, shadowOf(activity).getResultCode());
    }

    /**
     * The helper sets the number, sets the cni and pec boxes as given, then clicks the input_nic
     * button to submit.
     */
    private static void enter(Activity activity, String number, boolean cni, boolean passport) {
        ((TextInputLayout) activity.findViewById(R.id.insert_nic)).getEditText().setText(number);
        ((CheckBox) activity.findViewById(R.id.cni)).setChecked(cni);
        ((CheckBox) activity.findViewById(R.id.pec)).setChecked(passport);
        activity.findViewById(R.id.input_nic).performClick();
    }

    /** The launcher, with the camera allowed so that no permission screen comes first. */
    private static AuthenticationActivity open() {
        StandInServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
    }

    /**
     * The helper overwrites both fields and clicks login, so each call is a fresh submission of
     * the form.
     */
    private static void type(Activity activity, String mail, String pass) {
        ((TextInputLayout) activity.findViewById(R.id.email)).getEditText().setText(mail);
        ((TextInputLayout) activity.findViewById(R.id.password)).getEditText().setText(pass);
        activity.findViewById(R.id.loginBtn).performClick();
    }

    /** Logs in and waits for the screen it opens. */
    private static ShadowActivity.IntentForResult logIn(Activity activity, String mail, String pass) throws InterruptedException {
        type(activity, mail, pass);
        return next(activity);
    }
}
