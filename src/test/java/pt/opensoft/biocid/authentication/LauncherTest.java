/*
 * Robolectric checks of the app's entry point. The package's launch intent must resolve to
 * AuthenticationActivity and show the login form. The first start must create local user row 0,
 * not logged in. When row 0 is already marked logged in before launch, the activity starts
 * PinActivity with request code 100. After an OK result from it, the activity goes on to
 * MainMenuActivity.
 */
package pt.opensoft.biocid.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.database;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheLoginForm() throws InterruptedException {
        StandInServers.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("pt.opensoft.biocid");
        // The launch intent comes from the package manager, so this checks the manifest's launcher
        // entry rather than a hard-coded class.
        assertEquals(AuthenticationActivity.class.getName(), launch.getComponent().getClassName());

        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, launch).setup().get();
        // Running the posted main-looper tasks lets the views settle before their visibility is
        // checked.
        ShadowLooper.idleMainLooper();

        for (int id : new int[]{R.id.email, R.id.password, R.id.loginBtn, R.id.registerBtn, R.id.cmdLoginBtn}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        String screen = Screen.of(activity);
        // The screen dump is the failure message, so a missing login label shows what was
        // displayed instead.
        assertTrue(screen, screen.contains(activity.getString(R.string.login)));

        // The first start makes the single local user row, not yet logged in.
        BiometricDatabase db = database();
        // The loop polls up to 200 times, 50 ms apart, about 10 seconds in all. Without it,
        // getUserById could still return null and the assertion would throw instead of failing
        // cleanly.
        for (int i = 0; i < 200 && db.userDao().getUserById(0) == null; i++)
            Thread.sleep(50);
        assertFalse(db.userDao().getUserById(0).isLoggedIn);
    }

    @Test
    public void returningLoggedInUserGoesToThePinThenTheMainMenu() throws InterruptedException {
        StandInServers.start();
        BiometricDatabase db = database();
        User row = new User();
        row.setUid(0);
        row.setLoggedIn(true);
        // Inserting row 0 with loggedIn true before the launch makes the activity treat the device
        // as already signed in.
        db.userDao().insert(row);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ShadowActivity.IntentForResult pinStep;
        // The loop idles the main looper and sleeps until something is started for result, for up
        // to 200 rounds. If nothing is started, pinStep stays null and the next assertion throws.
        for (int i = 0; (pinStep = shadowOf(activity).getNextStartedActivityForResult()) == null && i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(PinActivity.class.getName(), pinStep.intent.getComponent().getClassName());
        assertEquals(100, pinStep.requestCode);

        // An OK result handed back as the PIN step's answer makes the activity go on to the main
        // menu.
        shadowOf(activity).receiveResult(pinStep.intent, Activity.RESULT_OK, null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
