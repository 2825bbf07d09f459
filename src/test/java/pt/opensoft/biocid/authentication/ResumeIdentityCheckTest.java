package pt.opensoft.biocid.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.polygon.PolygonAuthenticationActivity;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ResumeIdentityCheckTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void theStoredCallRecordLeadsBackToTheCallQueue() {
        AuthenticationActivity login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.email)).getEditText().setText("sofia.martins@biocid.test");
        ((TextInputLayout) login.findViewById(R.id.password)).getEditText().setText("Cidada#6");
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(107, next(login).requestCode);

        // Later, the main menu's banner opens the check again.
        IntentForResult queue = next(resume(106));
        assertEquals(VideoConferenceQueueActivity.class.getName(), queue.intent.getComponent().getClassName());
        assertEquals("auth-501", queue.intent.getStringExtra("room"));
        assertTrue(queue.intent.getStringExtra("USER_DATA_JSON").contains("Sofia"));
    }

    @Test
    public void withoutStoredRecordAUserWithNoCallGoesToLiveness() throws Exception {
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

    /** What an earlier login left on the device: the backend's tokens. */
    private void signIn(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Utils.getProperty("api_base", app) + "users/login/").openConnection();
        c.setRequestProperty("token", Utils.getProperty("api_key", app));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("username", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject tokens;
        try (InputStream in = c.getInputStream()) {
            tokens = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putString("access_token", tokens.getString("access_token"))
                .putString("refresh_token", tokens.getString("refresh_token")).commit();
    }

    private static IntentForResult next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
