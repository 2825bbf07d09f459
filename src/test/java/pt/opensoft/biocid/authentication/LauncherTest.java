package pt.opensoft.biocid.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheLoginForm() {
        StandInServers.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("pt.opensoft.biocid");
        assertEquals(AuthenticationActivity.class.getName(), launch.getComponent().getClassName());

        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        for (int id : new int[]{R.id.email, R.id.password, R.id.loginBtn, R.id.registerBtn, R.id.cmdLoginBtn}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        String screen = Screen.of(activity);
        assertTrue(screen, screen.contains(activity.getString(R.string.login)));
    }
}
