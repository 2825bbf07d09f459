/*
 * Tests of AuthenticationActivity reopened for an identity check that is already under way.
 * resume(userId) builds the intent with fromAuthenticateDialog set and the user's id. A call
 * record stored by an earlier form login leads back to VideoConferenceQueueActivity. Without a
 * stored record, a user with no call goes to the liveness check with request code 112. A user
 * whose call waits for scheduling gets a page carrying pedidoId 9004, and cancelling that page
 * finishes the screen.
 */
package pt.opensoft.biocid.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.next;
import static pt.opensoft.biocid.Jobs.signIn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.polygon.PolygonAuthenticationActivity;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ResumeIdentityCheckTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts the servers and grants the camera, so no permission request comes
        // before the step under test.
        StandInServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void theStoredCallRecordLeadsBackToTheCallQueue() {
        AuthenticationActivity login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.email)).getEditText().setText("sofia.martins@biocid.test");
        ((TextInputLayout) login.findViewById(R.id.password)).getEditText().setText("Cidada#6");
        login.findViewById(R.id.loginBtn).performClick();
        // The form login is done first so that the call record exists when the check is resumed
        // below. Request code 107 marks that first step.
        assertEquals(107, next(login).requestCode);

        // Later, the main menu's banner opens the check again.
        IntentForResult queue = next(resume(106));
        assertEquals(VideoConferenceQueueActivity.class.getName(), queue.intent.getComponent().getClassName());
        assertEquals("auth-501", queue.intent.getStringExtra("room"));
        // The user data reaches the queue as JSON in USER_DATA_JSON, checked here only by a
        // substring.
        assertTrue(queue.intent.getStringExtra("USER_DATA_JSON").contains("Sofia"));
    }

    @Test
    public void withoutStoredRecordAUserWithNoCallGoesToLiveness() throws Exception {
        // The test relies on Jobs.signIn, not the form, so that no call record is left stored.
        signIn("maria.ferreira@biocid.test", "Cidada#4");
        IntentForResult liveness = next(resume(104));
        assertEquals(112, liveness.requestCode);
        assertEquals(PolygonAuthenticationActivity.class.getName(), liveness.intent.getComponent().getClassName());
    }

    @Test
    public void withoutStoredRecordACallWaitingForSchedulingOpensItsPage() throws Exception {
        signIn("tiago.pereira@biocid.test", "Cidadao#7");
        AuthenticationActivity auth = resume(107);
        IntentForResult redirect = next(auth);
        // The page receives the call's request id as the long extra pedidoId.
        assertEquals(9004L, redirect.intent.getLongExtra("pedidoId", 0));

        // Leaving the page closes this screen, back to the main menu.
        shadowOf(auth).receiveResult(redirect.intent, Activity.RESULT_CANCELED, null);
        assertTrue(auth.isFinishing());
    }

    private AuthenticationActivity resume(long userId) {
        Intent intent = new Intent(app, AuthenticationActivity.class)
                .putExtra("fromAuthenticateDialog", true).putExtra("userId", userId);
        return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
    }
}
