/*
 * Robolectric tests of session handling against the servers started by StandInServers. One test
 * covers an expired access token that is refreshed while the identity check resumes. One covers
 * request queues that are reused across repeated refreshes. One covers a second refused answer
 * that logs the local user out and reopens the login. The tests read the token from the app's
 * shared preferences and wait on asynchronous work through the Jobs helpers await and next.
 */
package pt.opensoft.biocid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.database;
import static pt.opensoft.biocid.Jobs.next;
import static pt.opensoft.biocid.Jobs.signIn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app keeps access_token in, read here before and after
     * the refresh.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCheckGoesOn() throws Exception {
        StandInServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        signIn("maria.ferreira@biocid.test", "Cidada#4");
        // The token from the first sign-in is kept so the final assertion can prove a new one
        // replaced it.
        String stale = prefs.getString("access_token", null);
        StandInServers.expireAccessTokens();

        // The fromAuthenticateDialog and userId extras open AuthenticationActivity in its resume
        // mode for user 104, as the identity check is reopened from the main menu.
        Intent resume = new Intent(app, AuthenticationActivity.class)
                .putExtra("fromAuthenticateDialog", true).putExtra("userId", 104L);
        Activity auth = Robolectric.buildActivity(AuthenticationActivity.class, resume).setup().get();
        // Reaching request code 112 shows the check went on past the expired token instead of
        // stopping.
        assertEquals(112, next(auth).requestCode);
        assertNotEquals(stale, prefs.getString("access_token", null));
    }

    @Test
    public void requestsShareOneQueueAndRefreshesAnother() throws Exception {
        StandInServers.start();
        signIn("maria.ferreira@biocid.test", "Cidada#4");
        // Each of the three rounds expires the tokens and makes one request, so each round needs a
        // refresh. Two queues of four threads give the bound of 8. One new queue per round would
        // reach at least 12 threads after three rounds.
        for (int i = 0; i < 3; i++) {
            StandInServers.expireAccessTokens();
            AtomicReference<Object> user = new AtomicReference<>();
            getUser104(user);
            // Only a JSONObject ends the wait. A VolleyError stored by onError does not meet the
            // condition.
            await(() -> user.get() instanceof JSONObject);
        }
        // Each queue runs four dispatcher threads, which live as long as the queue.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 8);
    }

    @Test
    public void aSecondUnauthorisedAnswerLogsTheUserOut() throws Exception {
        // Tokens that are stale as soon as they are issued: the refreshed one is refused as well.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        // The copy of seed.json with accessTokenMinutes set to 0 goes to a temporary file, and the
        // start below is pointed at it.
        File staleSeed = File.createTempFile("seed", ".json");
        Files.write(staleSeed.toPath(), seed.put("accessTokenMinutes", 0).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.seed", staleSeed.getPath());
        try {
            StandInServers.start();
        } finally {
            // Clearing the property in finally keeps it from outliving this start, even when start
            // throws.
            System.clearProperty("standin.seed");
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One launch creates local user row 0, which the wait below polls for because it may not
        // exist right after setup.
        Robolectric.buildActivity(AuthenticationActivity.class).setup();
        BiometricDatabase db = database();
        await(() -> db.userDao().getUserById(0) != null);
        User user = db.userDao().getUserById(0);
        // Row 0 is marked logged in so that the logout can be seen: the wait below ends only when
        // isLoggedIn flips back to false.
        user.setLoggedIn(true);
        db.userDao().updateUser(user);
        signIn("maria.ferreira@biocid.test", "Cidada#4");

        AtomicReference<Object> error = new AtomicReference<>();
        getUser104(error);
        // Both conditions are needed. The error callback can arrive before the row is updated, or
        // the other way round.
        await(() -> error.get() != null && !db.userDao().getUserById(0).isLoggedIn);
        // The error's string form is the failure message, so an unexpected error shows itself in
        // the report.
        assertEquals(String.valueOf(error.get()), 401, ((VolleyError) error.get()).networkResponse.statusCode);
        // After the logout, the app starts AuthenticationActivity again on the application.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        db.close();
    }

    /** Asks for user 104 with the application context, as the liveness screen's config request does: the answer or error. */
    private void getUser104(AtomicReference<Object> answer) throws Exception {
        // The request uses the application context and the api_base property. Only onSuccess and
        // onError write to the reference, so an array answer would leave it null.
        BiocidRestClient.get(app, Utils.getProperty("api_base", app) + "users/104", new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                answer.set(response);
            }

            @Override
            public void onSuccessResponse(JSONArray response) {
            }

            @Override
            public void onError(VolleyError e) {
                answer.set(e);
            }
        });
    }
}
