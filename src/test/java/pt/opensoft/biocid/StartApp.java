package pt.opensoft.biocid;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.authentication.AuthenticationActivity;
import standin.StandInServers;

/**
 * The start: runs the stand-in servers in-process, launches the app's launcher activity under
 * Robolectric (the host) and prints what its screen shows. Run by the README's start command
 * (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandInServers.start();
        Activity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        System.out.print(Screen.of(activity));
        System.out.println("----");
    }
}
